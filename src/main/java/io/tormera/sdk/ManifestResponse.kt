package io.tormera.sdk

/**
 * Pairs a manifest with its response code and the user context sent for it.
 */
internal data class ManifestResponse(
    val responseCode: Int,
    val manifest: Manifest,
    val userContext: UserContext
)
