/*
 * Turns an asset request into a local file path. It first asks the file store for an existing copy
 * by URL and id. Only when none comes back does it download the URL over HTTP and save the stream
 * into the store. A failure in either step is returned inside the result, not thrown.
 */
package io.tormera.sdk

import java.io.IOException
import java.io.InputStream

class AssetDownloader internal constructor(
    private val httpClient: HttpClient,
    private val cache: FileStore,
    private val logger: Logger,
) : ResponseProcessor {

    @Throws(IOException::class)
    private suspend fun cacheDownloaded(request: AssetRequest, stream: InputStream): String {
        logger.e("cacheDownloaded - asset = ${request.id}")
        val info = cache.saveStream(request.url, stream, request.id)
        return info.assetPath
    }

    @Throws(ApiException::class)
    private suspend fun download(url: String): InputStream {
        logger.i("download - url = $url")

        val request = ApiRequest(url).toHttpRequest()
        val response = httpClient.sendRequest(request)

        return response.body.byteStream()
    }

    override suspend fun process(request: AssetRequest): AssetResult {
        logger.i("loadAsset - asset = ${request.id}")
        // A non-null result means the store already has the asset, so no network request is made.
        val local = cache.saveFromPath(request.url, request.id)
        if (local != null) {
            logger.i("loadAsset - return local asset, id = ${request.id}")
            return AssetResult(request.id, request.url, Result.success(local.assetPath))
        }

        val url = request.url
        // Any exception from download or cacheDownloaded, including IOException and ApiException,
        // becomes a failed AssetResult that carries the request's id and URL.
        return try {
            val stream = download(url)
            val filePath = cacheDownloaded(request, stream)

            logger.i("loadAsset - success - ${request.id}")
            AssetResult(request.id, url, Result.success(filePath))
        } catch (e: Exception) {
            logger.e("loadAsset - fail - ${request.id}")
            AssetResult(request.id, url, Result.failure(e))
        }
    }
}
