/*
 * Builds analytics event descriptors: fixed init events, a show-complete factory, purchase
 * factories that flatten purchase details into string payloads, and a name-to-priority table for
 * mediation events. Purchase events merge PurchaseAnalyticData.toEventParams with per-call fields
 * and use HIGHEST priority. Events built without a priority fall back to LOWEST.
 */
package io.tormera.sdk

import java.util.Locale

/**
 * Analytics event definition: event name, payload and delivery priority.
 */
data class AnalyticEventMeta(
    /** Event name. */
    val name: String,
    /** Payload values; entries may be null. */
    val payload: Map<String, String?> = emptyMap(),
    /** List-valued payload fields. */
    val stringListPayload: Map<String, List<String>> = emptyMap(),
    /** Delivery queue priority for events using this metadata. */
    val priority: Priority = Priority.LOWEST,
) {
    /** Events emitted during SDK initialization. */
    class InitEvents {
        companion object {
            /**
             * Both init events carry an empty payload and HIGHEST priority.
             */
            @JvmField
            var initializeSuccess =
                AnalyticEventMeta(name = "initialize_success", priority = Priority.HIGHEST)

            @JvmField
            val initializeRecovered =
                AnalyticEventMeta(name = "initialize_recovered", priority = Priority.HIGHEST)
        }
    }

    /** Events emitted during ad show flows. */
    class ShowEvents {
        companion object {
            /**
             * A null reason is kept as a null payload entry under "reason", not dropped, and the
             * event keeps the default LOWEST priority.
             */
            fun showComplete(reason: String? = null): AnalyticEventMeta {
                return AnalyticEventMeta(
                    "show_complete",
                    payload = mapOf("reason" to reason),
                )
            }
        }
    }

    /** Events emitted on the purchase pipeline. */
    class PurchaseEvents {
        companion object {
            fun purchaseWithPricing(
                data: PurchaseAnalyticData,
                token: String,
                state: String,
                timestamp: Long,
                quantity: Int,
                assumedPrice: String?,
                formattedPrice: Double?,
                currencyCode: String?,
                amountMicros: Long?,
            ): AnalyticEventMeta {
                // With Kotlin map plus, the right-hand entries win on a shared key. Locale.ENGLISH
                // keeps a dot as the separator, so 4.5 becomes "4.50". A null amountMicros becomes
                // the string "null".
                val payload = data.toEventParams() + mapOf(
                    "purchase_token" to token,
                    "purchase_timestamp" to timestamp.toString(),
                    "state" to state,
                    "currency_code" to currencyCode,
                    "assumed_price" to assumedPrice,
                    "assumed_formatted_price" to String.format(Locale.ENGLISH, "%.2f", formattedPrice),
                    "assumed_price_amount_micros" to amountMicros.toString(),
                    "quantity" to quantity.toString(),
                )
                // The event name comes from TypeNameMapper.nameOf(1) rather than a literal.
                return AnalyticEventMeta(
                    TypeNameMapper.nameOf(1),
                    payload = payload,
                    priority = Priority.HIGHEST,
                )
            }

            /** Builds the `active_purchase` event for an existing purchase. */
            fun activePurchase(
                productId: String,
                type: ProductCategory,
                orderId: String?,
                purchaseToken: String,
                timestamp: Long,
                state: Int,
                quantity: Int,
            ): AnalyticEventMeta {
                // A null orderId is sent as an empty string, and state and quantity are sent as
                // decimal text, so every payload value is non-null.
                val payload = mapOf(
                    "product" to productId,
                    "product_id" to productId,
                    "type" to type.label,
                    "order_id" to (orderId ?: ""),
                    "purchase_token" to purchaseToken,
                    "purchase_timestamp" to timestamp.toString(),
                    "state" to state.toString(),
                    "quantity" to quantity.toString(),
                )
                return AnalyticEventMeta(
                    "active_purchase",
                    payload = payload,
                    priority = Priority.HIGHEST,
                )
            }
        }

        /**
         * Holds the per-purchase flags that every pricing event shares and turns them into string
         * parameters.
         */
        data class PurchaseAnalyticData(
            val productId: String,
            val type: ProductCategory?,
            val isDuringAd: Boolean,
            val wasAdvertised: Boolean?,
            val isFirstTime: Boolean,
            val isHistoric: Boolean,
        ) {
            fun toEventParams(): Map<String, String> {
                // A null type maps to "unknown" and a null wasAdvertised maps to "", while the
                // booleans become "true" or "false".
                val baseParams = mapOf(
                    "product" to productId,
                    "product_id" to productId,
                    "type" to (type?.label ?: "unknown"),
                    "first_time" to isFirstTime.toString(),
                    "during_ad" to isDuringAd.toString(),
                    "was_advertised" to (wasAdvertised?.toString() ?: ""),
                    "historical_purchase" to isHistoric.toString(),
                )
                // The native payment parameters are added last, so they replace any base key they
                // repeat.
                return baseParams + PaymentInfo.NATIVE.toParameters()
            }
        }
    }

    /**
     * Event kinds that are delivered with [Priority.HIGHEST].
     */
    class MediationPriorities {
        companion object {
            /**
             * Only these two event names are listed. Looking up any other name in this map returns
             * null.
             */
            @JvmField
            val priorities: Map<String, Priority> = mapOf(
                "mediation_ad_revenue" to Priority.HIGHEST,
                "mediation_load_succeeded" to Priority.HIGHEST,
            )
        }
    }
}
