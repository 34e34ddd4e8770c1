/*
 * Estimates server time from one server timestamp plus boot-relative elapsed time, and persists
 * the state so it survives restarts. sync fetches and stores a fresh timestamp, and serverTime
 * projects it forward; both update state under the same mutex. On construction, a stored state
 * from before a reboot is rebased so elapsed time is not lost.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ServerTimeSync(
  private val generalStorageCache: GeneralStorageCache,
  private val httpClient: HttpClient,
  private val ioDispatcher: CoroutineDispatcher,
  private val logger: Logger,
  private val millisSinceBoot: () -> Long,
) : MonotonicClock {

  /**
   * Guards timeSync and its saving, which both serverTime and sync change.
   */
  private val mutex = Mutex()

  /**
   * Null until a sync succeeds or a stored state is loaded; while null, serverTime returns null.
   */
  private var timeSync: TimeSyncState? = null

  init {
    timeSync = generalStorageCache.serverTimeSync?.let { timeSync ->
      var rebasedTimer = timeSync
      // For example, synced at 200, last read at 900 and offset 0: after a reboot the offset
      // becomes 700, and syncedSinceBoot restarts from the current boot time.
      if(isExpired(timeSync)) {
        logger.debug()
        rebase(timeSync).also { rebased ->
          generalStorageCache.serverTimeSync = rebased
          rebasedTimer = rebased
        }
      }
      rebasedTimer
    }
    "init - timeSync = $timeSync".let(logger::debug)
  }

  override suspend fun serverTime(timestampMillis: Long?): Long? =
    mutex
      .withLock {
        // Example: server 1000, synced at boot time 200, offset 50 and now 500 gives 500 - 200 +
        // 1000 + 50 = 1350.
        timeSync?.let {
          val sinceBootMillis = millisSinceBoot()
          ((timestampMillis?: sinceBootMillis)-
            it.syncedSinceBoot+
            (it.serverTimestamp+
            it.offsetMillis))
          .also { remaining ->
            "timestampMillis = $remaining".let(logger::debug)
            // Records the boot time of this read so that a later reboot can be detected and
            // rebased.
            it.copy(
              sinceBootMillis = sinceBootMillis,
            )
            .let { synced ->
              timeSync = synced
              generalStorageCache.serverTimeSync = synced
            }
          }
        }
        ?: run {
          logger.debug()
          null
        }
      }

  // A stored boot-relative time ahead of the current one means the device rebooted
  private fun isExpired(timeSync: TimeSyncState) =
    timeSync.sinceBootMillis > millisSinceBoot()

  // Carries the time elapsed before the reboot over into the offset
  private fun rebase(timeSync: TimeSyncState) =
    TimeSyncState(
      serverTimestamp = timeSync.serverTimestamp,
      syncedSinceBoot = millisSinceBoot(),
      sinceBootMillis = 0L,
      offsetMillis = timeSync.sinceBootMillis - timeSync.syncedSinceBoot + timeSync.offsetMillis,
    )

  override suspend fun sync(): Unit = withContext(ioDispatcher) {
    // Any failure, including a parse error, is only logged and leaves the previous state in place.
    try {
      httpClient
        .sendRequest(
          ApiRequest(url = ServerUrl.of("https://api.prod.vendor.example/api/v1/server-timestamp/")).toHttpRequest()
        )
        .body.string().let {
          mutex
            .withLock {
              ComponentProvider.gson.fromJson(it, ServerTime::class.java).let {
                TimeSyncState(
                  serverTimestamp = it.timestamp,
                  syncedSinceBoot = millisSinceBoot(),
                  sinceBootMillis = 0,
                  offsetMillis = 0,
                )
                .let { synced ->
                  timeSync = synced
                  generalStorageCache.serverTimeSync = synced
                }
                "sync - server timestamp = ${it.timestamp}".let(logger::debug)
              }
            }
          }
    }
    catch(exception: Exception) {
      "sync - exception message = ${exception.message}".let(logger::debug)
    }
  }
}
