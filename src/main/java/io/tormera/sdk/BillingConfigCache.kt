package io.tormera.sdk

import com.android.billingclient.api.GetBillingConfigParams
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The billing configuration last read from the store (kept in PurchaseStorageData).
 */
data class BillingConfig(@SerializedName("country_code") val countryCode: String) {
    fun countryCode(): String = countryCode
}

/**
 * The stored billing configuration.
 */
internal class BillingConfigCache(private val storage: Storage) {
    @Volatile
    private var config: BillingConfig? = null

    fun get(): BillingConfig? = config ?: storage.purchaseStorage.billingConfig

    fun getBillingConfig(): BillingConfig? = get()

    /** Reads the billing config (the user's billing country) from the connected client and keeps it. */
    suspend fun refresh(connection: Advertising2) {
        val client = connection.billingClient ?: return
        val response = suspendCancellableCoroutine { continuation ->
            client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), BillingConfigListener(continuation))
        }
        val countryCode = response.item?.countryCode ?: return
        config = BillingConfig(countryCode)
        storage.purchaseStorage = storage.purchaseStorage.also { it.billingConfig = config }
    }
}
