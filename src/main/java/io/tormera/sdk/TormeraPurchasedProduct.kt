/*
 * Describes a purchased product as an immutable value with value-based equality. Only id, orderId,
 * purchaseToken and quantity have no default.
 */
package io.tormera.sdk

data class TormeraPurchasedProduct @JvmOverloads constructor(
    val id: String,
    val orderId: String?,
    val purchaseToken: String,
    val quantity: Int,
    val purchaseTime: Long? = null,
    val status: TormeraPurchaseStatus = TormeraPurchaseStatus.UNKNOWN,
    val type: TormeraProductType? = null,
    val price: Double? = null,
    val currencyCode: String? = null,
    val billingCountryCode: String? = null,
    val isAcknowledged: Boolean? = null,
    val signature: String? = null,
    val gameProductId: String? = null,
    val externalId: String? = null
)
