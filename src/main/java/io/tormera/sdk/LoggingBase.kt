package io.tormera.sdk

/**
 * This only forwards the logger to ObserverRegistry and adds no members of its own.
 */
abstract class LoggingBase<T>(logger: Logger):
    ObserverRegistry<T>(
        logger
    ) {
    open fun start() {}

    open fun stop() {}

    open fun stopObserving() {}
}
