package io.tormera.sdk

internal abstract class AdViewBase(context: AdViewController, logger: Logger) :
    BaseAdController(context, logger) {
    /**
     * The listener is taken from the controller once, at construction.
     */
    protected var listener = context.listener
    abstract fun initialize()
    override fun release() {}
}
