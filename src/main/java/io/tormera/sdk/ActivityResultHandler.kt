package io.tormera.sdk

import android.app.Activity

/**
 * Callback that notifies the view model an activity started, but only when the show result reports
 * success.
 */
internal class ActivityResultHandler(private val owner: AdPlaybackViewModel, private val activity: Activity) :
    (ShowResult) -> Unit {
    override fun invoke(result: ShowResult) {
        if (result.success) {
            owner.onActivityStarted(this.activity)
        }
    }
}
