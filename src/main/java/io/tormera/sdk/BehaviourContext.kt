package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

/**
 * An ad's context for a fullscreen show, with the listener that hears the show and the handler of
 * its clicks.
 */
internal class BehaviourContext(
    monitor: BreathMonitor,
    configProvider: AdConfigProvider,
    ad: TormeraAdBase,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher,
    val showListener: ShowListener,
    val onlineMonetizationManager: OnlineMonetizationHandler,
) : AdContext(monitor, configProvider, ad, ioDispatcher, mainDispatcher)
