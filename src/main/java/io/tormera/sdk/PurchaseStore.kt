/*
 * Holds one PurchaseStorageData model taken from a ModelHolder and changes it in place. Each
 * suspend method takes a coroutine Mutex, changes the shared `state` object, then calls accept to
 * write that same object back to storage.model. The init block and accept run without the lock,
 * and current() hands out the live object. Map-based updates skip categories that have no entry in
 * the model.
 */
package io.tormera.sdk

import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PurchaseStore(
    private val storage: ModelHolder
) :
    SegmentControl, Consumer<PurchaseStorageData> {
    private val mutex = Mutex()
    /**
     * Read once at construction, so every method changes this one reference rather than re-reading
     * storage.
     */
    val state = storage.model

    init {
        if (state.pastPurchasesQueried == null) {
            // A stored model that has product ids but no flag counts as already queried; a model
            // without ids counts as not queried.
            state.pastPurchasesQueried = state.pastPurchaseProductIds != null
            accept(state)
        }
    }

    suspend fun setActiveFlag() = mutex.withLock {
        state.pastPurchasesQueried = true
        accept(state)
    }

    suspend fun mergeGroups(toBeMerged: Map<ProductCategory, List<String>>) = mutex.withLock {
        toBeMerged.forEach {
            // Appends without removing duplicates, so ids already in the category are added again.
            state.knownPurchaseProducts[it.key]?.addAll(it.value)
        }
        accept(state)
    }

    suspend fun addDistinctItems(value: List<String>) = mutex.withLock {
        // Input duplicates collapse first, so for existing [a, b] and input [b, c, c] only c is
        // appended.
        value.distinct().let { distinctValues ->
            val pastPurchaseProductIds = state.pastPurchaseProductIds
            if (pastPurchaseProductIds == null) {
                // The first call creates the list, so the storage write always happens here, even
                // for an empty input.
                state.pastPurchaseProductIds = distinctValues.toMutableList()
                accept(state)
            } else {
                distinctValues.filterNot { pastPurchaseProductIds.contains(it) }.let { nonExistentItems ->
                    if (nonExistentItems.isNotEmpty()) {
                        pastPurchaseProductIds.addAll(nonExistentItems)
                        // Storage is written only when at least one new id was appended.
                        accept(state)
                    }
                }
            }
        }
    }

    suspend fun applyBillingResults(
        products: List<AdReference>,
        response: BillingResponse<ProductDetails>
    ) = mutex.withLock {
        for (product in products) {
            val billingResult = response.result.run {
                // A successful response that lacks this product is recorded as code -37
                if (responseCode == 0 &&
                    !response.list.any { it.productId == product.id }
                ) {
                    LastProductFetchBillingResult(
                        code = -37,
                        message = null
                    )
                } else {
                    LastProductFetchBillingResult(
                        code = responseCode,
                        message = debugMessage.takeIf { it.isNotEmpty() }
                    )
                }
            }
            // A later fetch for the same id overwrites the earlier result.
            state.lastProductFetchBillingResultPerProduct[product.type]?.set(product.id, billingResult)
        }
        accept(state)
    }

    suspend fun addIdentifier(identifier: String) = mutex.withLock {
        if (!state.pastAdvertisedPurchaseProductIds.contains(identifier)) {
            state.pastAdvertisedPurchaseProductIds.add(identifier)
            accept(state)
        }
    }

    suspend fun clearGroup(group: ProductCategory) = mutex.withLock {
        state.nonFetchedPurchaseProducts[group]?.clear()
        accept(state)
    }

    suspend fun setGroup(group: ProductCategory, productIds: Set<String>) = mutex.withLock {
        // An existing map stores the given set as-is, while a new map starts from a mutable copy
        // of it.
        state.activePurchaseProductids = state.activePurchaseProductids?.apply {
            put(group, productIds)
        } ?: mutableMapOf(
            group to productIds.toMutableSet()
        )
        accept(state)
    }

    suspend fun addToGroup(group: ProductCategory, identifiers: List<String>) = mutex.withLock {
        state.nonFetchedPurchaseProducts[group]?.addAll(identifiers)
        accept(state)
    }

    suspend fun saveSettings(data: BillingConfig) = mutex.withLock {
        state.billingConfig = data
        accept(state)
    }

    /**
     * Not locked itself; the locked methods call it while holding the mutex.
     */
    override fun accept(data: PurchaseStorageData) {
        storage.model = data
    }

    suspend fun removeItem(item: ConfirmPurchase) = mutex.withLock {
        // Entries are keyed by purchase token, so putItem with the same token replaces the earlier
        // entry.
        state.nonConfirmedPurchases.remove(item.purchaseToken)
        accept(state)
    }

    suspend fun putItem(item: ConfirmPurchase) = mutex.withLock {
        state.nonConfirmedPurchases[item.purchaseToken] = item
        accept(state)
    }

    suspend fun putProductDetails(productDetails: List<ProductDetails>) {
        // An empty list returns before locking, so no storage write happens.
        if (productDetails.isEmpty()) return
        mutex.withLock {
            productDetails.forEach { productDetail ->
                productDetail.toProductInfo().also { productInfo ->
                    state.cachedPurchasedProducts[productInfo.type]?.put(productInfo.id, productInfo)
                }
            }
            accept(state)
        }
    }

    suspend fun mergeOffers(toBeMerged: Map<String, ProductType>) = mutex.withLock {
        toBeMerged.forEach {
            // A key already present gets the new product type.
            state.manifestPurchaseProductInfo[it.key] = it.value
        }
        accept(state)
    }

    /**
     * Returns the shared object without taking the mutex.
     */
    override fun current(): PurchaseStorageData = state
}
