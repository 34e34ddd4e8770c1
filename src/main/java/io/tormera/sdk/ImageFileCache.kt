/*
 * Stores images on disk under a name derived from their URL and decodes them into Compose bitmaps.
 * Every method passes the URL through sanitizeUrl before touching the file system, so loading,
 * saving and clearing the same URL address the same file. Decoding failures surface as
 * IOException.
 */
package io.tormera.sdk

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

internal class ImageFileCache(
    private val fileSystem: FileSystem,
    private val logger: Logger
) : ImageCache {

    override fun loadBitmap(url: String): ImageBitmap {
        val sanitizedUrl = sanitizeUrl(url)
        // Existence is not checked first. A missing file makes decodeFile return null, which ends
        // in IOException.
        val filePath = fileSystem.getFilePath(sanitizedUrl)
        return decodeBitmap(filePath)
    }

    // save an input stream
    override suspend fun decodeStream(stream: InputStream, url: String): ImageBitmap {
        logger.d { "save - url = $url" }
        val sanitizedUrl = sanitizeUrl(url)
        val file = fileSystem.save(stream, sanitizedUrl)
        return decodeBitmap(file.absolutePath)
    }

    override suspend fun clearCache(url: String) {
        logger.d { "remove - url = $url" }
        try {
            val sanitizedUrl = sanitizeUrl(url)
            fileSystem.delete(sanitizedUrl)
        } catch (_: FileNotFoundException) {
            logger.d { "File already removed" }
        }
    }

    /**
     * A null result from decodeFile, meaning the file is unreadable or undecodable, becomes an
     * IOException. An IllegalStateException is mapped to the same IOException, and its original
     * cause is dropped.
     */
    fun decodeBitmap(filePath: String): ImageBitmap {
        try {
            val bitmap = BitmapFactory.decodeFile(filePath)
            if (bitmap != null) {
                return bitmap.asImageBitmap()
            } else {
                throw IOException("File cant be decoded")
            }
        } catch (e: IllegalStateException) {
            throw IOException("File cant be decoded")
        }

    }

    fun sanitizeUrl(url: String): String {
        // Only slashes are replaced, so "a/b" and "a_b" map to the same file name and share one
        // cache entry.
        return url.replace("/", "_")
    }
}
