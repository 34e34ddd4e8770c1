package io.tormera.sdk

/**
 * This only forwards the logger to ObserverRegistry and adds no members of its own.
 */
internal abstract class LoggingBase<T>(logger: Logger):
    ObserverRegistry<T>(
        logger
    )
