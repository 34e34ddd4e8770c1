package io.tormera.sdk

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * The SDK's folder in the app's files, where assets and images are kept by name.
 */
class FileSystem(context: Context, private val logger: Logger) {
    val rootPath: String = File(context.filesDir, "tormera").apply { mkdirs() }.absolutePath

    fun getFilePath(name: String): String = File(rootPath, name).absolutePath

    fun save(stream: InputStream, name: String): File {
        val file = File(rootPath, name)
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        logger.d("save - $name")
        return file
    }

    fun delete(name: String) {
        val file = File(rootPath, name)
        if (!file.exists()) throw FileNotFoundException(file.path)
        file.delete()
    }
}

/**
 * The downloaded assets, each kept in a file named by its id; an asset's path is that file's name
 * in the SDK's folder.
 */
internal class AssetFileCache(private val fileSystem: FileSystem, private val logger: Logger) : FileStore {
    /** Deletes the asset stored for the given id, if any. */
    override suspend fun deleteFile(path: String) {
        File(fileSystem.getFilePath(fileName(path))).delete()
    }

    override suspend fun saveFromPath(sourcePath: String, assetPath: String): AssetInfo? {
        val file = File(fileSystem.getFilePath(fileName(assetPath)))
        return if (file.isFile && file.length() > 0) AssetInfo(file.name) else null
    }

    override suspend fun saveStream(path: String, input: InputStream, fileName: String): AssetInfo {
        logger.d("saveStream - $path")
        return AssetInfo(fileSystem.save(input, fileName(fileName)).name)
    }

    private fun fileName(id: String) = "asset_" + id.replace("/", "_")
}
