package io.tormera.sdk

/**
 * The actions the overlay page posts through its bridge, as {"action": value, "source": ...}: ready
 * to render, then the taps on its controls.
 */
internal enum class MessageType(val value: String) {
    RENDER("ready"),
    SKIP("skip"),
    CLOSE("close"),
    CTA("cta"),
    BOUND("open_settings"),
    BOUND_REJECT("dismiss_offline"),
    MUTE("mute"),
}
