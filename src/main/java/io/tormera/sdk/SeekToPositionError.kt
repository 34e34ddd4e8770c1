/*
 * Reports a failed seek to the player's ad view as a media player error, if that view exists.
 */
package io.tormera.sdk

class SeekToPositionError(
    private val player: VideoPlayer,
    private val error: Exception
) {
    fun run() {
        val detail = "SeekToPosition error: ${error.message}"
        player.adView?.showError(
            ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, detail)
        )
    }
}
