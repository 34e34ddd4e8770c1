package io.tormera.sdk

/**
 * The HTTP layer's failures, under the name its callers use.
 */
typealias ApiException = SdkException2
