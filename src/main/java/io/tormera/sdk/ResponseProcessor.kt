package io.tormera.sdk

/**
 * Loads one asset of an ad (AssetDownloader).
 */
interface ResponseProcessor {
    suspend fun process(request: AssetRequest): AssetResult
}
