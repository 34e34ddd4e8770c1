package io.tormera.sdk

/**
 * The user's active purchases (PurchaseManager): synced through the billing connection, their ids
 * sent with the manifest request, pending and initiated purchases tracked.
 */
interface ActivePurchasesCache {
    fun isEnabled(): Boolean

    fun removeIds(productIds: List<String>)

    fun updateAdvertising(client: BillingConnection, type: ProductCategory?)

    suspend fun storeAdvertising(client: BillingConnection)

    suspend fun clearAdvertising(client: BillingConnection)

    suspend fun deleteAdvertising(client: BillingConnection)

    fun addIds(productIds: List<String>)

    suspend fun getStoredIds(): Set<String>?
}
