package io.tormera.sdk

/**
 * The base of the monitors: an ObserverRegistry that its owner starts and stops.
 */
abstract class MonitorBase<T>(logger: Logger):
    ObserverRegistry<T>(
        logger
    ) {
    open fun start() {}

    open fun stop() {}

    open fun stopObserving() {}
}
