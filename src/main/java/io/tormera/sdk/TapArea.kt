package io.tormera.sdk

/**
 * Where a tap on the fullscreen ad opens its call to action.
 */
enum class TapArea {
    BOTTOM_RIGHT,
    FULL_SCREEN,
}
