package io.tormera.sdk

import com.android.billingclient.api.GetBillingConfigParams
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The billing configuration last read from the store (kept in PurchaseStorageData).
 */
data class BillingConfig(@SerializedName("country_code") val countryCode: String)

/**
 * The billing configuration, kept in the purchase store.
 */
internal class BillingConfigCache(private val store: PurchaseStore) {
    fun get(): BillingConfig? = store.current().billingConfig

    /** Reads the billing config (the user's billing country) from the connected client and keeps it. */
    suspend fun refresh(connection: BillingConnection) {
        val client = connection.billingClient ?: return
        val response = suspendCancellableCoroutine { continuation ->
            client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), BillingConfigListener(continuation))
        }
        val countryCode = response.item?.countryCode ?: return
        store.saveSettings(BillingConfig(countryCode))
    }
}
