/*
 * Pairs a segment control state with an optional reason, both kept as plain strings.
 */
package io.tormera.sdk

data class TormeraCapabilities(
    val segmentControlState: String,
    val segmentControlReason: String? = null
)
