/*
 * Holds an ad view's listener and passes the monitor, config provider, ad and both dispatchers
 * unchanged to AdContext.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class AdViewController(
    val listener: AdViewListener,
    monitor: BreathMonitor,
    configProvider: AdConfigProvider,
    ad: TormeraAdBase,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher,
) : AdContext(
    monitor = monitor,
    configProvider = configProvider,
    ad = ad,
    ioDispatcher = ioDispatcher,
    mainDispatcher = mainDispatcher
)
