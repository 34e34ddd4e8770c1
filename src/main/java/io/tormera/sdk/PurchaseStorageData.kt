/*
 * Holds purchase and billing state as one Gson-serializable record, keyed by the JSON names in the
 * annotations. It tracks past and advertised purchase ids, per-category sets of known, unfetched
 * and cached products, billing config, last fetch results, active ids, unconfirmed purchases and
 * manifest product types. The accessor methods hand back the live field objects rather than
 * copies, so callers that mutate the returned collections change this record directly.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The default for the last-fetch-result map is built from knownPurchaseProducts. For example, if
 * category C knows {"a","b"}, C maps to {"a": (0, null), "b": (0, null)} in insertion order. With
 * the default empty sets, every category maps to an empty map.
 */
internal data class PurchaseStorageData(
    @SerializedName("past_purchase_product_ids") var pastPurchaseProductIds: MutableList<String>? = null,
    @SerializedName("past_purchases_queried") var pastPurchasesQueried: Boolean? = null,
    @SerializedName("past_advertised_purchase_product_ids") val pastAdvertisedPurchaseProductIds: MutableList<String> = mutableListOf(),
    @SerializedName("known_purchase_products") val knownPurchaseProducts: Map<ProductCategory, MutableSet<String>> =
        ProductCategory.values().associateWith { mutableSetOf() },
    @SerializedName("non_fetched_purchase_products") val nonFetchedPurchaseProducts: Map<ProductCategory, MutableSet<String>> =
        ProductCategory.values().associateWith { mutableSetOf() },
    @SerializedName("cached_purchase_product_details")
    val cachedPurchasedProducts: Map<ProductCategory, MutableMap<String, ProductInfo>> =
        ProductCategory.values().associateWith { mutableMapOf<String, ProductInfo>() },
    @SerializedName("billing_config") var billingConfig: BillingConfig? = null,
    @SerializedName("last_product_fetch_billing_result_per_product")
    var lastProductFetchBillingResultPerProduct: Map<ProductCategory, MutableMap<String, LastProductFetchBillingResult>> =
        knownPurchaseProducts.mapValues { (_, v) ->
            v.associateWithTo(LinkedHashMap<String, LastProductFetchBillingResult>()) { LastProductFetchBillingResult(0, null) }
        },
    @SerializedName("active_purchase_product_ids")
    var activePurchaseProductids: MutableMap<ProductCategory, Set<String>>? = null,
    @SerializedName("non_confirmed_purchases") val nonConfirmedPurchases: MutableMap<String, ConfirmPurchase> = mutableMapOf(),
    @SerializedName("manifest_purchase_product_info") val manifestPurchaseProductInfo: MutableMap<String, ProductType> = mutableMapOf(),
) {
    /** Whether past purchases were queried once. */
    fun isEnabled() = pastPurchasesQueried

    // Null until a purchase list is assigned; otherwise the same mutable list that is stored here.
    fun purchasedProductIds() = pastPurchaseProductIds

    // Typed as a read-only List, but it still reflects any later additions made to the underlying
    // mutable list.
    fun advertisedProductIds(): List<String> = pastAdvertisedPurchaseProductIds

    /** The products asked for while the billing client was not connected, by type. */
    fun pendingProductIds() = nonFetchedPurchaseProducts

    /** The last fetch result of each product, by type. */
    fun productErrors() = lastProductFetchBillingResultPerProduct

    // Null until assigned; otherwise maps each category to its set of active product ids.
    fun activeGroups() = activePurchaseProductids
}
