package io.tormera.sdk

import android.webkit.WebView

/**
 * Bridge callback invoked from the JavaScript interface.
 * [dispatchMessage] posts to the WebView's main thread before crossing into controller state.
 */
internal class PlaybackBridgeHandler(
    private val webView: WebView,
    private val controller: PlaybackRenderer,
) : (String) -> Unit {
    override fun invoke(rawMessage: String) {
        dispatchMessage(rawMessage)
    }

    fun dispatchMessage(rawMessage: String) {
        val webView = webView
        // JavaScript interface calls arrive on a WebView background thread. Posting moves all
        // controller access onto the main thread.
        webView.post {
            handleMessage(controller, rawMessage)
        }
    }

    companion object {
        // Invoked from the WebView's main thread by PlaybackBridgeHandler.dispatchMessage.
        fun handleMessage(controller: PlaybackRenderer, rawMessage: String) {
            // Ignore anything once the overlay is no longer shown or when no listener is registered.
            if (!controller.visible.value || controller.listener == null) {
                return
            }
            // Malformed JSON yields null instead of throwing on the main thread, and actionId then
            // becomes null too.
            val message = rawMessage.let {
                try {
                    PlaybackRenderer.GSON.fromJson(it, PlaybackRenderer.JsMessage::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            // Malformed messages and unknown actions map to null.
            val actionId = MessageType.entries.firstOrNull { it.value == message?.action }

            // The first render message marks the overlay ready; repeated ones are ignored.
            if (actionId == MessageType.RENDER) {
                // readiness is reset on each new show and on dispose, so renderState runs once per
                // show.
                if (controller.ready) return
                controller.ready = true
                controller.renderState()
                return
            }
            // Every other action is dropped until the page has sent its render message.
            if (!controller.ready) return

            when (actionId) {
                MessageType.SKIP -> {
                    // Each action takes effect only while its control is visible in the current
                    // view state, so stale taps do nothing.
                    if (controller.renderedState?.skipVisible == true) {
                        controller.listener?.onSkip()
                    }
                }
                MessageType.CLOSE -> {
                    if (controller.renderedState?.closeVisible == true) {
                        controller.listener?.onClose()
                    }
                }
                MessageType.CTA -> {
                    // Without a source, a CTA on the end screen counts as the button.
                    val source = message?.source
                    // A null source on ENDSCREEN maps to BUTTON. Otherwise the source must equal
                    // an element label, and with no match the click is dropped.
                    val element = if (
                        source == null &&
                        controller.renderedState?.screen == PlaybackRenderer.ScreenType.ENDSCREEN
                    ) {
                        PlaybackRenderer.ElementType.BUTTON
                    } else {
                        PlaybackRenderer.ElementType.entries.firstOrNull { it.label == source }
                    }
                    if (element != null) {
                        controller.listener?.onElementClicked(element)
                    } else {
                        "handle - cta ignored, unknown source = ${message?.source}"
                    }
                }
                MessageType.BOUND -> {
                    if (controller.renderedState?.offlineDialogVisible == true) {
                        controller.listener?.onOpenSettings()
                    }
                }
                MessageType.BOUND_REJECT -> {
                    if (controller.renderedState?.offlineDialogVisible == true) {
                        controller.listener?.onDismissOffline()
                    }
                }
                MessageType.MUTE -> {
                    // This forwards whenever the mute state is known, whether muted or not.
                    if (controller.renderedState?.muted != null) {
                        controller.listener?.onToggleMute()
                    }
                }
                // RENDER is handled before this `when`; unknown messages are ignored.
                MessageType.RENDER,
                null -> "handle - ignored message = $rawMessage"
            }
        }
    }
}
