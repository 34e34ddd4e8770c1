/*
 * Pairs a storage root path with a coroutine dispatcher for I/O.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

class StorageConfig(
    val rootPath: String,
    val ioDispatcher: CoroutineDispatcher,
)
