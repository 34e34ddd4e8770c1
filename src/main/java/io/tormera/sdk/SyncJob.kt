/*
 * Runs one sync on the given manager inside a coroutine.
 */
package io.tormera.sdk

internal class SyncJob(private val manager: SyncManager) {
    suspend fun execute() {
        manager.sync()
    }
}
