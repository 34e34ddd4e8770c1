package io.tormera.sdk

/**
 * What the fullscreen ad shows: the playing ad, or the end screen after it.
 */
enum class ScreenState {
    PLAYBACK,
    ENDSCREEN,
}
