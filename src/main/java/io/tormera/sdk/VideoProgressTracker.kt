/*
 * Polls a player about 33 times a second while it plays and sends the position and duration to the
 * player's progress listener on the player's dispatcher. The duration is read once before the
 * loop. Each tick reads the position, and a position far past the duration calls handleSeek and
 * ends the run. The loop also ends once the player reports stopped or finished.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

public class VideoProgressTracker(
    private val player: VideoPlayer,
) {
    // True when playback ran more than 300 ms past the reported duration
    private fun onSeek(duration: Float, currentPosition: Float): Boolean {
        if (currentPosition - duration > 300) {
            player.handleSeek()
            return true
        }
        return false
    }

    public suspend fun run() {
        if (player.stopped.get()) {
            return
        }
        // The duration is read only once. If there is no player or the call throws, the duration
        // becomes 1.
        val videoDuration: Float = try {
            player.mediaPlayer?.duration?.toFloat() ?: 1f
        } catch (e: Exception) {
            1f
        }
        if (!player.stopped.get() && !player.finished) {
            delay(1.seconds / 33)
            while (true) {
                val isPlaying: Boolean = try {
                    player.mediaPlayer?.isPlaying ?: false
                } catch (e: Exception) {
                    false
                }
                // The position is read only while the player is playing. Ticks while paused skip
                // the report but still check whether the player has stopped.
                if (isPlaying) {
                    val current: Float = try {
                        player.mediaPlayer?.currentPosition?.toFloat() ?: 1f
                    } catch (e: Exception) {
                        1f
                    }
                    // For example, with duration 10000 and position 10301, the difference is 301,
                    // which is more than 300. handleSeek runs and this tick sends no progress.
                    if (onSeek(videoDuration, current)) {
                        return
                    }
                    withContext(player.dispatcher) {
                        player.progressListener?.onProgress(current, videoDuration)
                    }
                }
                if (player.stopped.get() || player.finished) {
                    break
                }
                delay(1.seconds / 33)
            }
        }
    }
}
