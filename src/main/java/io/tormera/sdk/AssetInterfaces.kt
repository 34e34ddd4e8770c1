package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap
import java.io.InputStream

/**
 * Loads one asset of an ad (AssetDownloader).
 */
interface ResponseProcessor {
    suspend fun process(request: AssetRequest): AssetResult
}

/**
 * The files of the downloaded assets (AssetFileCache).
 */
interface FileStore {
    suspend fun deleteFile(path: String)

    /** The asset already stored under assetPath, or null. */
    suspend fun saveFromPath(sourcePath: String, assetPath: String): AssetInfo?

    suspend fun saveStream(path: String, input: InputStream, fileName: String): AssetInfo
}

/**
 * The product icons, loaded once and kept (ImageLoaderImpl).
 */
interface AssetRepository {
    fun findAsset(url: String): LocalImage?

    suspend fun loadAsset(url: String): LocalImage
}

/**
 * The stored icon images (ImageLoader).
 */
interface ImageLoader2 {
    suspend fun clearCache(url: String)

    suspend fun decodeStream(stream: InputStream, url: String): ImageBitmap

    fun loadBitmap(url: String): ImageBitmap
}

/**
 * What became of one asset: its file's path, or why it failed.
 */
class AssetResult(val id: String, val url: String, val c: Result<String>)

typealias AssetRequest = AdAsset
typealias SuspendFileStore = FileStore
typealias FileSystem2 = FileSystem
