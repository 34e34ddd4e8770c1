package io.tormera.sdk

import java.io.InputStream

/**
 * The files of the downloaded assets (AssetFileCache).
 */
interface FileStore {
    suspend fun deleteFile(path: String)

    /** The asset already stored under assetPath, or null. */
    suspend fun saveFromPath(sourcePath: String, assetPath: String): AssetInfo?

    suspend fun saveStream(path: String, input: InputStream, fileName: String): AssetInfo
}
