package io.tormera.sdk

import android.app.Activity

/**
 * Controls one ad's display; showing needs the host Activity and a ClickSource.
 */
interface FullscreenBehaviour : AdLifecycle {

    /**
     * Listeners receive player commands such as SKIP_TO_COMPLETION or PAUSE_AD.
     */
    fun addListener(action: (PlayerCommand) -> Unit)

    fun dismiss()

    val status: Int

    val isReady: Boolean

    val isShowing: Boolean

    fun setActionHandler(completion: (Activity, ShowResult) -> Unit)

    fun show(activity: Activity, clickSource: ClickSource)

    fun showError(error: ShowError?)
}
