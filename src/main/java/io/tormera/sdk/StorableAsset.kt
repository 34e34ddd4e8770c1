package io.tormera.sdk

/**
 * A downloaded file of an ad as stored with it: where its content is and whether it is missing.
 */
class StorableAsset(
    @JvmField val isMissing: Boolean,
    @JvmField val contentPath: String?,
    @JvmField val assetPath: String?,
)
