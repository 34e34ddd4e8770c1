/*
 * Fetches the Play install referrer once per install and reports it as an
 * "install_referrer_success" analytics event. connect reads the tracked flag under the cache lock,
 * returns early if it is set, and otherwise opens a client connection with this object as the
 * listener. The setup callback runs its work on the IO dispatcher. OK and FEATURE_NOT_SUPPORTED
 * count as final, so the flag is set, written back to storage and the connection is ended. Service
 * disconnects trigger reconnects until maxRetries is exceeded.
 */
package io.tormera.sdk

import android.content.Context

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InstallReferrerListener(
    private val context: Context,
    private val generalStorageCache: GeneralStorageCache,
    private val repository: AnalyticsHandler,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher
) : InstallReferrerStateListener {

    private lateinit var referrerClient: InstallReferrerClient
    private var connectionAttempts = 0
    private val maxRetries = 3

    fun connect() {
        // This reads the flag under generalStorageCache.lock, the same lock the callback holds
        // when it sets the flag.
        val isNotificationSent = synchronized(generalStorageCache.lock) {
            generalStorageCache.state.isInstallReferrerTracked
        }

        if (isNotificationSent) {
            return
        }

        // A new client is built on each call. The lateinit referrerClient must be assigned here
        // before either callback uses it.
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(this)
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        CoroutineScope(ioDispatcher).launch {
            logger.d("onInstallReferrerSetupFinished - responseCode = $responseCode")

            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    try {
                        val response = referrerClient.installReferrer
                        val referrerUrl = response.installReferrer
                        val eventParameters = mapOf(
                            "referrer" to referrerUrl
                        )
                        repository.showWithOptions(
                            AnalyticEventMeta(
                                name = "install_referrer_success",
                                payload = eventParameters
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
            }

            // Any other response code leaves the flag unset, so a later connect call tries again.
            val isPermanentState = responseCode in listOf(
                InstallReferrerClient.InstallReferrerResponse.OK,
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED
            )

            if (isPermanentState) {
                synchronized(generalStorageCache.lock) {
                    generalStorageCache.state.isInstallReferrerTracked = true
                    // The whole updated state object is assigned back to storage, so the flag
                    // persists with the rest of the general state.
                    generalStorageCache.storage.generalStorage = generalStorageCache.state
                }
                // Raising the counter to the limit means a later disconnect callback ends the
                // connection instead of reconnecting.
                connectionAttempts = maxRetries
                referrerClient.endConnection()
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // With maxRetries 3, disconnects 1 to 3 reconnect and the fourth ends the connection.
        connectionAttempts++
        if (connectionAttempts <= maxRetries) {
            referrerClient.startConnection(this)
        } else {
            referrerClient.endConnection()
        }
    }
}
