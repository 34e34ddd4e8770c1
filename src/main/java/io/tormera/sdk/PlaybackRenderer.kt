/*
 * Drives a script-rendered playback overlay. renderState serializes renderedState with GSON and
 * passes it to the page's window.tormeraPlayback.render through the listener's evaluateScript. The
 * first matching completion marks overlayShown and cancels timeoutJob. The ready and visible flags
 * gate rendering. triggerFallback tears this state down once and reports through onFallback. The
 * nested data classes fix the JSON keys the page script reads, and MessageBridge carries page
 * messages back as raw strings.
 */
package io.tormera.sdk

import android.webkit.JavascriptInterface
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

class PlaybackRenderer(
    initiallyVisible: Boolean,
    val scope: CoroutineScope,
    val logger: Logger,
    val timeoutMillis: Long,
    val onFallback: (reason: FallbackReason, detail: String) -> Unit,
) {
    /**
     * Latest state to push to the page; renderState returns early while it is null.
     */
    var renderedState: PlaybackState? = null
    var listener: PlaybackListener? = null
    /**
     * Rendering needs this and visible both true; triggerFallback resets it to false.
     */
    var ready = false
    val overlayShown = mutableStateOf(false)
    val visible = mutableStateOf(initiallyVisible)
    /**
     * Cleared both when a render completes and on fallback, so a stale timeout cannot outlive
     * either.
     */
    var timeoutJob: Job? = null
    /**
     * Generation counter that render completions compare against the value they captured.
     */
    var showCount = 0

    /**
     * Returns without touching the listener unless all three conditions hold; for example, visible
     * true but ready false sends nothing.
     */
    fun renderState() {
        if (!visible.value || !ready) return
        val currentState = renderedState ?: return
        // Captured so a completion arriving after showCount has changed is ignored rather
        // than marking a newer render shown.
        val generation = showCount
        listener?.evaluateScript("window.tormeraPlayback.render(${GSON.toJson(currentState)});") {
            // Ignore completions of outdated renders or after the listener was dropped.
            if (generation != showCount || listener == null) return@evaluateScript
            // Compose observers see the overlay as shown only after the page has run the render
            // script.
            overlayShown.value = true
            timeoutJob?.cancel()
            timeoutJob = null
        }
    }

    internal fun triggerFallback(
        reason: FallbackReason,
        detail: String,
    ) {
        // Makes fallback one-shot: the first call sets visible to false, so later calls return
        // before invoking onFallback again.
        if (!visible.value) return

        timeoutJob?.cancel()
        timeoutJob = null
        // Dropping the listener makes any still-pending render completion bail out on its listener
        // == null check.
        listener = null
        ready = false
        visible.value = false
        onFallback(reason, detail)
    }

    fun fallback(
        reason: FallbackReason,
        detail: String,
    ) {
        triggerFallback(reason, detail)
    }

    /**
     * Waits one timeout for the page's first render; past it the overlay falls back.
     */
    suspend fun awaitRender() = coroutineScope { RenderTimeoutCheck(this@PlaybackRenderer).invoke(this) }

    /**
     * evaluateScript's onComplete defaults to a no-op, so callers that don't need completion can
     * omit it.
     */
    interface PlaybackListener {
        fun onDismissOffline()
        fun onElementClicked(source: ElementType)
        fun onOpenSettings()
        fun onSkip()
        fun onToggleMute()
        fun onClose()
        fun evaluateScript(script: String, onComplete: () -> Unit = {})
    }

    enum class FallbackReason(val label: String) {
        READY_TIMEOUT("ready_timeout"),
        RENDER_TIMEOUT("render_timeout"),
        LOAD_ERROR("load_error"),
        RENDER_PROCESS_GONE("render_process_gone"),
        WEBVIEW_UNAVAILABLE("webview_unavailable"),
    }

    enum class ElementType(val label: String) {
        BUTTON("button"),
        VIDEO("video"),
    }

    /**
     * SerializedName makes Gson write "player" and "endscreen" instead of the constant names.
     */
    enum class ScreenType {
        @SerializedName("player")
        PLAYER,

        @SerializedName("endscreen")
        ENDSCREEN,
    }

    data class SafeArea(
        @SerializedName("top")
        val top: Float,
        @SerializedName("right")
        val right: Float,
        @SerializedName("bottom")
        val bottom: Float,
        @SerializedName("left")
        val left: Float,
    ) {
        companion object {
            /**
             * Inset-free safe area, all four edges zero.
             */
            val ZERO = SafeArea(
                0f,
                0f,
                0f,
                0f,
            )
        }
    }

    /**
     * Serialized as the argument to the page's render function; Gson by default omits the nullable
     * fields when they are null.
     */
    data class PlaybackState(
        @SerializedName("screen")
        val screen: ScreenType,
        @SerializedName("icon")
        val icon: String,
        @SerializedName("price")
        val price: String,
        @SerializedName("skip_visible")
        val skipVisible: Boolean,
        @SerializedName("close_visible")
        val closeVisible: Boolean,
        @SerializedName("paused")
        val paused: Boolean,
        @SerializedName("loading")
        val loading: Boolean,
        @SerializedName("safe_area")
        val safeArea: SafeArea,
        @SerializedName("offline_dialog_visible")
        val offlineDialogVisible: Boolean,
        @SerializedName("muted")
        val muted: Boolean?,
        @SerializedName("video_position")
        val videoPosition: Float?,
        @SerializedName("video_duration")
        val videoDuration: Float?,
        @SerializedName("skip_delay")
        val skipDelay: Float?,
        @SerializedName("product")
        val product: OverlayProduct?,
    )

    data class JsMessage(
        @SerializedName("action")
        val action: String? = null,
        @SerializedName("source")
        val source: String? = null,
    )

    class MessageBridge(
        private val onMessage: (String) -> Unit,
    ) {
        /**
         * The annotation is what exposes postMessage to page script; such calls arrive on a
         * WebView background thread, not the main thread.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            onMessage(message)
        }
    }

    internal companion object {
        /**
         * One shared instance serializes every render state.
         */
        val GSON: Gson = Gson()
    }
}
