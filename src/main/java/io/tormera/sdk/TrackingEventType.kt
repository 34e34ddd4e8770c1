package io.tormera.sdk

/**
 * The playback milestones reported as "playback_<name>" events.
 */
enum class TrackingEventType {
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
}
