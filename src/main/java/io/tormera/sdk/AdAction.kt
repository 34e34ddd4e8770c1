package io.tormera.sdk

/**
 * The gesture that clicked an ad; its value is sent as the click's "action".
 */
enum class AdAction(val value: String) {
    TAP("tap"),
    LONG_PRESS("long_press"),
    SWIPE("swipe"),
    Click("click"),
    OnPress("press"),
}
