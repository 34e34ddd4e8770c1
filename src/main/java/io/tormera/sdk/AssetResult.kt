package io.tormera.sdk

/**
 * What became of one asset: its file's path, or why it failed.
 */
class AssetResult(val id: String, val url: String, val result: Result<String>)
