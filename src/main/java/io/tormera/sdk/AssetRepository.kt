package io.tormera.sdk

/**
 * The product icons, loaded once and kept (ImageLoaderImpl).
 */
interface AssetRepository {
    fun findAsset(url: String): LocalImage?

    suspend fun loadAsset(url: String): LocalImage
}
