package io.tormera.sdk

/**
 * The user's active purchases (PurchaseManager): synced through the billing connection, their ids
 * sent with the manifest request, pending and initiated purchases tracked.
 */
interface AdsStore {
    fun isEnabled(): Boolean

    fun removeIds(productIds: List<String>)

    fun updateAdvertising(client: Advertising2, type: ProductType2?)

    suspend fun storeAdvertising(client: Advertising2)

    suspend fun clearAdvertising(client: Advertising2)

    suspend fun deleteAdvertising(client: Advertising2)

    fun addIds(productIds: List<String>)

    suspend fun getStoredIds(): Set<String>?
}

/**
 * The same cache under the name its other users give it.
 */
typealias ActivePurchasesCache = AdsStore
