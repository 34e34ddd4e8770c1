/*
 * Exercises PlaybackRenderer and PlaybackBridgeHandler without a web view. Page records every
 * listener call and script name in heard, and the fallback callback records each reason label in
 * fallbacks. send builds the JSON messages. The renderer ignores messages until "ready", renders
 * once, and then forwards an action only while the rendered state shows that action's control. The
 * second test lets awaitRender time out and checks three things: the fallback fires once, a later
 * explicit fallback adds nothing, and a late "ready" no longer reaches the page.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The HTML overlay's bridge: the page's messages reach the screen only as its rendered state allows. */
class PlaybackOverlayTest {
    private val heard = mutableListOf<String>()
    private val fallbacks = mutableListOf<String>()

    private inner class Page : PlaybackRenderer.PlaybackListener {
        override fun onDismissOffline() { heard += "dismiss offline" }
        override fun onElementClicked(source: PlaybackRenderer.ElementType) { heard += "click ${source.label}" }
        override fun onOpenSettings() { heard += "settings" }
        override fun onSkip() { heard += "skip" }
        override fun onToggleMute() { heard += "mute" }
        override fun onClose() { heard += "close" }
        override fun evaluateScript(script: String, onComplete: () -> Unit) {
            // Keeps only the function name, such as window.tormeraPlayback.render.
            heard += script.substringBefore("(")
            // Completing synchronously lets the render finish inside the same call.
            onComplete()
        }
    }

    /**
     * The Unconfined dispatcher runs launched work in the caller's thread up to the first
     * suspension, so effects show right after each call.
     */
    private fun renderer(timeout: Long = 60_000) = PlaybackRenderer(true, CoroutineScope(Dispatchers.Unconfined), TaggedLogger("test"), timeout) { reason, _ ->
        fallbacks += reason.label
    }.also { it.listener = Page() }

    private fun state(screen: PlaybackRenderer.ScreenType, skip: Boolean, close: Boolean, offline: Boolean, muted: Boolean?) =
        PlaybackRenderer.PlaybackState(screen, "", "1,99 €", skip, close, false, false, PlaybackRenderer.SafeArea.ZERO,
            offline, muted, 1.5f, 15f, null, null)

    /**
     * For example, send(r, "cta", "video") sends {"action":"cta","source":"video"}.
     */
    private fun send(renderer: PlaybackRenderer, action: String, source: String? = null) =
        PlaybackBridgeHandler.handleMessage(renderer, """{"action":"$action"${source?.let { ",\"source\":\"$it\"" } ?: ""}}""")

    @Test
    fun pageMessagesActOnlyAfterReadyAndWhileTheirControlShows() {
        val renderer = renderer()
        renderer.renderedState = state(PlaybackRenderer.ScreenType.PLAYER, skip = false, close = false, offline = false, muted = null)
        // Before "ready", even skip is dropped.
        send(renderer, "skip")
        assertEquals(emptyList<String>(), heard)

        send(renderer, "ready")
        // The second "ready" does not render again.
        send(renderer, "ready")
        assertEquals(listOf("window.tormeraPlayback.render"), heard)
        assertTrue(renderer.overlayShown.value)

        heard.clear()
        // On the player screen, with skip and close hidden, none of these act, and a cta without a
        // source is ignored.
        for (action in listOf("skip", "close", "mute", "open_settings", "dismiss_offline", "unknown")) send(renderer, action)
        send(renderer, "cta")
        send(renderer, "cta", "video")
        assertEquals(listOf("click video"), heard)

        heard.clear()
        // The endscreen state shows every control, so each action goes through and a cta without a
        // source counts as the button.
        renderer.renderedState = state(PlaybackRenderer.ScreenType.ENDSCREEN, skip = true, close = true, offline = true, muted = false)
        for (action in listOf("skip", "close", "mute", "open_settings", "dismiss_offline")) send(renderer, action)
        send(renderer, "cta")
        // A message that is not JSON is ignored.
        send(renderer, "not json")
        assertEquals(listOf("skip", "close", "mute", "settings", "dismiss offline", "click button"), heard)
    }

    @Test
    fun aPageThatNeverGetsReadyFallsBackOnceToTheNativeScreen() = runBlocking {
        val renderer = renderer(timeout = 10)
        // Runs on Default so the 10 ms timeout expires while join waits.
        CoroutineScope(Dispatchers.Default).launch { renderer.awaitRender() }.join()
        assertEquals(listOf("ready_timeout"), fallbacks)
        assertFalse(renderer.visible.value)
        // After the timeout fallback, another fallback and a late "ready" change nothing.
        renderer.fallback(PlaybackRenderer.FallbackReason.LOAD_ERROR, "again")
        send(renderer, "ready")
        assertEquals(listOf("ready_timeout"), fallbacks)
        assertEquals(emptyList<String>(), heard)
    }
}
