/*
 * Holds an ad asset's id, its URL and whether it is outdated.
 */
package io.tormera.sdk

data class AssetRequest(
    val id: String,
    val isOutdated: Boolean,
    val url: String
)
