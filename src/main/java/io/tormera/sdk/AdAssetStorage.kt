package io.tormera.sdk

/**
 * A downloaded asset as stored with its ad: a path is present, anything else is missing.
 */
internal fun Ad.Asset.Companion.toStorable(asset: Ad.Asset): StorableAsset = when (asset) {
    is Ad.Asset.Path -> StorableAsset(false, asset.assetPath, asset.assetPath)
    else -> StorableAsset(true, null, null)
}

internal fun Ad.Asset.Companion.fromStorable(asset: StorableAsset): Ad.Asset =
    asset.assetPath?.takeIf { !asset.isMissing }?.let { Ad.Asset.Path(it) } ?: Ad.Asset.Empty
