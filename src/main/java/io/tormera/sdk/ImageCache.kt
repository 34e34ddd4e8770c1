/*
 * Images stored by URL: read one back, save and decode a download, or remove one.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap
import java.io.InputStream

/**
 * The stored icon images (ImageFileCache).
 */
interface ImageCache {
    suspend fun clearCache(url: String)

    suspend fun decodeStream(stream: InputStream, url: String): ImageBitmap

    fun loadBitmap(url: String): ImageBitmap
}
