/*
 * Caches an identifier in Storage under APPSFLYER_STORAGE_KEY and tries to obtain one when none is
 * stored at construction. A probe first checks that a class, whose name is kept Base64-encoded,
 * can be loaded. A coroutine on the main dispatcher then decodes a source name and key and runs
 * FetchIdAction under a bounded retry. Any non-null result is written to both the field and
 * storage.
 */
package io.tormera.sdk

import android.content.Context
import android.util.Base64
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppsFlyerIdManager(
    val appContext: Context,
    val storage: Storage,
    val logger: Logger,
    val mainDispatcher: CoroutineDispatcher
) {

    val encodedProbeClassName = "Y29tLmFwcHNmbHllci5BcHBzRmx5ZXJMaWI="

    val encodedSourceName = "YXBwc2ZseWVyLWRhdGE="

    val encodedSourceKey = "QUZfSU5TVEFMTEFUSU9O"

    /**
     * Read once from the stored AppsFlyerStore; this is null when nothing is stored.
     */
    var appsFlyerId: String? = (storage.get(
        StorageKey.APPSFLYER_STORAGE_KEY) as AppsFlyerStore?)?.let {
        it.id
    }


    init {
        // Construction fetches only when no id is stored, so a stored id is not refreshed here.
        if (appsFlyerId == null) {
            fetchAndStoreId()
        }
    }

    // Checks whether the probed SDK class can be loaded
    fun isSdkPresent(): Boolean {
        // A decoding failure counts as an absent class.
        val name = try { String(Base64.decode(encodedProbeClassName, Base64.DEFAULT), Charset.forName("UTF-8")) } catch (_: Exception) { null } ?: return false
        return try { Class.forName(name); true } catch (_: ClassNotFoundException) { false }
    }

    fun fetchAndStoreId() {
        if (!isSdkPresent()) {
            return
        }
        // The scope is not kept, so this work cannot be cancelled from here.
        CoroutineScope(mainDispatcher).launch {
            val sourceName = RetryUtils.decodeBase64(encodedSourceName)
            // The key is decoded only if the name decoded.
            val sourceKey = sourceName?.let { RetryUtils.decodeBase64(encodedSourceKey) }
            if (sourceName == null || sourceKey == null) {
                return@launch
            }
            val id = RetryUtils.retryWithExponentialBackoff(
                logger = logger,
                times = 10,
                initialDelay = 100,
                maxDelay = 1_000
            ) {
                FetchIdAction(this@AppsFlyerIdManager, sourceName, sourceKey).run()
            }
            // A null result leaves the field and storage unchanged.
            if (id != null) {
                appsFlyerId = id
                storage.put(StorageKey.APPSFLYER_STORAGE_KEY, AppsFlyerStore(id))
            }
        }
    }
}
