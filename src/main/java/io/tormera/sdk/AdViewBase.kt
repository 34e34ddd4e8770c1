package io.tormera.sdk

import android.app.Activity

internal abstract class AdViewBase(context: AdViewController, logger: Logger) :
    BaseAdController(context, logger) {
    /**
     * The listener is taken from the controller once, at construction.
     */
    protected var listener = context.listener
    abstract fun initialize()

    /**
     * A click on the banner shows its product; done runs once the product's action has ended.
     */
    fun handleClick(activity: Activity, action: AdAction, clickSource: ClickSource, done: () -> Unit) {
        show(activity, action, clickSource) { done() }
    }

    override fun release() {}
}
