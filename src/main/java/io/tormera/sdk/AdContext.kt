/*
 * Groups the monitor, config provider, ad, and the IO and main dispatchers that one ad needs.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal open class AdContext(
    public val monitor: BreathMonitor,
    public val configProvider: AdConfigProvider,
    public val ad: TormeraAdBase,
    public val ioDispatcher: CoroutineDispatcher,
    public val mainDispatcher: CoroutineDispatcher,
)
