package io.tormera.sdk

import android.app.Activity

/**
 * One shown ad's life: its product overlay, the click that shows the product, and the release.
 */
interface AdLifecycle {
    fun getSession(): ComposeOverlay

    fun show(activity: Activity, action: AdAction, clickSource: ClickSource, completion: (ShowResult) -> Unit)

    fun cancelPending()

    fun release()
}
