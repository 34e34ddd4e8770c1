package io.tormera.sdk

/**
 * Pairs a manifest with its response code. userContext may be null.
 */
internal data class ManifestResponse(
    val responseCode: Int,
    val manifest: ManifestDto,
    val userContext: UserContext?
)
