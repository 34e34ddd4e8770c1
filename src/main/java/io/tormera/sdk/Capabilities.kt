/*
 * Bundles whether the manifest declared surface ads with the segment-control state and optional
 * reason.
 */
package io.tormera.sdk

internal data class Capabilities(
    val manifestHadSurfaceAds: Boolean,
    val segmentControlState: SegmentControlState,
    val segmentControlReason: SegmentControlReason?,
)
