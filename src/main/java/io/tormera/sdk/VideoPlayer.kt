package io.tormera.sdk

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The video player of a fullscreen ad: a MediaPlayer over the cached video file, drawn on a
 * TextureView. It reports start, progress, end and errors to its AdView on [dispatcher].
 */
class VideoPlayer(
    private val path: String,
    val logger: Logger,
    val dispatcher: CoroutineDispatcher,
) : AdComposeHost {

    fun interface ProgressListener {
        fun onProgress(position: Float, duration: Float)
    }

    var player: MediaPlayer? = null
    val mediaPlayer: MediaPlayer? get() = player
    var adView: AdView? = null
    var progressListener: ProgressListener? = null
    var isReleased = false
    var hasStarted = false
    var isStartRequested = false
    val stopped = AtomicBoolean(false)
    var finished = false
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    override fun buildComposable(cardMode: Boolean): @Composable () -> Unit = {
        AndroidView(
            factory = { context ->
                TextureView(context).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                            player?.setSurface(Surface(texture))
                        }

                        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

                        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                            player?.setSurface(null)
                            return true
                        }

                        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
                    }
                }
            },
            modifier = Modifier.fillMaxSize().alpha(if (cardMode) 0.5f else 1f),
        )
    }

    override fun attach(adView: AdView, activity: Activity) {
        this.adView = adView
        progressListener = ProgressListener { position, duration -> adView.onResize(position, duration) }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener { scope.launch { MediaPlayerStartTask(this@VideoPlayer).run() } }
        mediaPlayer.setOnCompletionListener {
            finished = true
            adView.close()
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            adView.showError(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "what = $what, extra = $extra"))
            true
        }
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            adView.showError(ShowError(ShowError.Type.MEDIA_FILE_NOT_FOUND, e.message))
        }
    }

    /**
     * After the start: the position is followed until the video stops or ends.
     */
    fun finishStart() {
        scope.launch(Dispatchers.IO) { VideoProgressTracker(this@VideoPlayer).run() }
    }

    /**
     * Playback ran past the video's end: it is shown on its last frame and counts as ended.
     */
    fun handleSeek() {
        scope.launch {
            try {
                player?.let { it.seekTo(it.duration) }
            } catch (e: Exception) {
                SeekErrorReporter(this@VideoPlayer, e).invoke(this)
            }
            finished = true
            adView?.close()
        }
    }

    override fun prepare() {
        isReleased = true
        stopped.set(true)
        player?.release()
        player = null
    }

    override fun destroy() {
        if (isReleased || finished || !hasStarted) return
        player?.let { if (!it.isPlaying) it.start() }
    }

    override fun pause() {
        player?.let { if (it.isPlaying) it.pause() }
    }

    override fun setVisible(visible: Boolean) {
        val volume = if (visible) 0f else 1f
        player?.setVolume(volume, volume)
    }
}
