package io.tormera.sdk

/**
 * A downloaded asset as stored with its ad: a path is present, anything else is missing.
 */
internal fun Ad.Asset.Companion.toStorable(asset: Ad.Asset): AssetInfo2 = when (asset) {
    is Ad.Asset.Path -> AssetInfo2(false, asset.assetPath, asset.assetPath)
    else -> AssetInfo2(true, null, null)
}

internal fun Ad.Asset.Companion.fromStorable(asset: AssetInfo2): Ad.Asset =
    asset.assetPath?.takeIf { !asset.isMissing }?.let { Ad.Asset.Path(it) } ?: Ad.Asset.Empty
