/*
 * When settings are enabled, this prepares the controller and shows its pending request, if any,
 * wrapping the resume callback around that request.
 */
package io.tormera.sdk

import android.app.Activity

class ResumePurchaseAction(
    private val state: BreathState,
    private val handler: AdShowController,
    private val onActivityResumed: (Activity, AdActionResult) -> Unit
) {
    fun invoke() {
        if (state.settings.enabled) {
            handler.prepareShow()
            // getAndSet(null) claims the request atomically, so repeated or concurrent calls
            // cannot both take the same request.
            handler.pendingShow.getAndSet(null)?.let {
                handler.isShowing.set(true)
                handler.show(
                    it.activity,
                    it.action,
                    ActivityActionScaleLambda(onActivityResumed, it)
                )
            }
        }
    }
}
