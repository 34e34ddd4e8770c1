package io.tormera.sdk

/**
 * What started a manifest sync, sent with its events as the trigger.
 */
enum class UpdateReason {
    SYNCHRONOUS_INITIALIZATION,
    ASYNCHRONOUS_INITIALIZATION,
    NETWORK_STATE_CHANGE,
    APP_STATE_CHANGE,
    INTERVAL,
    USER_CONTEXT_UPDATE;

    val trigger: String = name.lowercase()
}

/**
 * The billing connection the purchase caches query through (its other members come with billing).
 */
interface Advertising2 {
    suspend fun queryPurchases(productType: ProductType): BillingResponse<com.android.billingclient.api.Purchase>
}

