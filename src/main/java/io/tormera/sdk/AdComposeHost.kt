package io.tormera.sdk

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * The player of a fullscreen ad's content (a video, or an HTML page), as the playback calls it:
 * prepare releases it, destroy resumes it after a pause, and setVisible mutes or unmutes it.
 */
interface AdComposeHost {

    /**
     * The player's content; cardMode is true while a dialog or overlay covers it.
     */
    fun buildComposable(cardMode: Boolean): @Composable () -> Unit

    fun prepare()

    fun attach(adView: AdView, activity: Activity)

    fun destroy()

    fun pause()

    fun setVisible(visible: Boolean)
}
