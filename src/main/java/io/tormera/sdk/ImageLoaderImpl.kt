package io.tormera.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Loads images by URL: from the stored files when present, else downloaded and stored. Each
 * result, success or failure, is kept for findAsset.
 */
internal class ImageLoaderImpl(
    private val httpClient: HttpClient,
    private val imageCache: ImageCache,
    private val logger: Logger,
) : AssetRepository {
    private val loaded = ConcurrentHashMap<String, LocalImage>()

    override fun findAsset(url: String): LocalImage? = loaded[url]

    override suspend fun loadAsset(url: String): LocalImage {
        val result = runCatching { imageCache.loadBitmap(url) }
            .recoverCatching {
                val response = httpClient.sendRequest(ApiRequest(url).toHttpRequest())
                imageCache.decodeStream(response.body.byteStream(), url)
            }
        result.exceptionOrNull()?.let { logger.d("loadAsset - failed - $url: ${it.message}") }
        return LocalImage(url, result).also { loaded[url] = it }
    }
}
