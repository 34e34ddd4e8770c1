/*
 * Models game progression analytics events as a sealed hierarchy in which each case supplies an
 * event name and flattens its fields into a string-to-string payload. Optional fields are added
 * only when non-null, and numbers are turned into decimal strings. List fields are serialized with
 * org.json into a JSON array string, using the toJson methods of the nested value types. Both shop
 * product types share one JSON layout through the companion's shopProductJson. Payloads are
 * getters that build a fresh map on every read, except in Custom, which computes its map once at
 * construction.
 */
package io.tormera.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * One game progression event, described by an [eventName] and a string [payload].
 */
sealed class GameProgressionEvent {
    /**
     * Fixed per case; only Raw lets the caller choose it.
     */
    internal abstract val eventName: String
    /**
     * Every value is a string, so nested lists reach consumers as JSON text that must be parsed
     * again.
     */
    internal abstract val payload: Map<String, String>

    // region Shared value types

    enum class SegmentResult(val value: String) {
        // The value string, not the enum name, is what SegmentEnd writes into its result entry.
        COMPLETED("completed"),
        FAILED("failed"),
        ABANDONED("abandoned");
    }

    /**
     * WebShopContent writes value as its "type" field and omits the field when the type is null.
     */
    enum class WebShopContentType(val value: String) {
        HARD_CURRENCY("hard_currency"),
        SOFT_CURRENCY("soft_currency"),
        BOOSTER("booster"),
        OTHER("other");
    }

    /**
     * The value string becomes the iap_source entry of the impression and click payloads.
     */
    enum class IapSource(val value: String) {
        SHOP("shop"),
        POPUP("popup"),
        OTHER("other");
    }

    /** An item delivered by [RewardEarned]. */
    data class GameReward(val name: String, val quantity: Int? = null, val reason: String? = null) {
        /**
         * The name is always written, while quantity and reason appear only when non-null, so
         * GameReward("gem") gives {"name":"gem"}. Quantity stays a JSON number here, unlike
         * top-level payload numbers, which are strings.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            quantity?.let { put("quantity", it) }
            reason?.let { put("reason", it) }
        }
    }

    /** A line item in a [WebShopPurchase]. */
    data class WebShopContent(val name: String, val quantity: Int, val type: WebShopContentType? = null) {
        /**
         * The name and quantity are always present, and the type is written as its value string.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("quantity", quantity)
            type?.let { put("type", it.value) }
        }
    }

    /** A booster purchased via [BoostersPurchased]. */
    data class GameBooster(
        val name: String,
        val quantity: Int,
        val currencyName: String,
        val cost: Int,
    ) {
        /**
         * All four fields are always written, and quantity and cost stay JSON numbers.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("quantity", quantity)
            put("currency_name", currencyName)
            put("cost", cost)
        }
    }

    /** A product entry used to describe an in-game shop in [InGameShopOpen]. */
    data class InGameShopProduct(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val name: String? = null,
        val externalId: String? = null,
    ) {
        /**
         * Delegating to shopProductJson gives this type exactly the same keys as WebShopProduct.
         */
        fun toJson(): JSONObject =
            shopProductJson(gameProductId, productId, name, priceMicros, currencyCode, externalId)
    }

    /** A product entry used to describe the website shop in [WebShopOpen]. */
    data class WebShopProduct(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val name: String? = null,
        val externalId: String? = null,
    ) {
        /**
         * Same layout as InGameShopProduct, so consumers can read both product lists the same way.
         */
        fun toJson(): JSONObject =
            shopProductJson(gameProductId, productId, name, priceMicros, currencyCode, externalId)
    }

    // endregion

    // region Gameplay milestones

    /** A named game segment began (e.g. level, stage, wave). Pass [parent]/[root] for nested segments. */
    data class SegmentStart(
        val name: String,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "segment_start"
        /**
         * The name is always present, and parent and root only when given. For example,
         * SegmentStart("3-2", parent = "world3") gives {name=3-2, parent=world3}. Nothing checks
         * that root accompanies parent.
         */
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                parent?.let { put("parent", it) }
                root?.let { put("root", it) }
            }
    }

    /** A named game segment ended with a [result]. */
    data class SegmentEnd(
        val name: String,
        val result: SegmentResult,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "segment_end"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                // Writes the lowercase wire value, such as "failed", rather than the enum name.
                put("result", result.value)
                parent?.let { put("parent", it) }
                root?.let { put("root", it) }
            }
    }

    /** Rewards granted to the player. */
    data class RewardEarned(val rewards: List<GameReward>) : GameProgressionEvent() {
        override val eventName = "reward_earned"
        /**
         * The whole list becomes one "rewards" entry of JSON array text, and an empty list gives
         * "[]". For example, one GameReward("coin", 5) gives
         * rewards=[{"name":"coin","quantity":5}].
         */
        override val payload: Map<String, String>
            get() = mapOf("rewards" to JSONArray().also { arr -> rewards.forEach { arr.put(it.toJson()) } }.toString())
    }

    /** A purchase made through the web shop. */
    data class WebShopPurchase(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val contents: List<WebShopContent>,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "web_shop_purchase"
        override val payload: Map<String, String>
            get() = buildMap {
                put("game_product_id", gameProductId)
                put("product_id", productId)
                // Micros are written as a plain decimal string, so a price of 1990000 becomes
                // "1990000" with no scaling.
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                // Each WebShopContent is serialized through its toJson, and the array is stored as
                // text.
                put("contents", JSONArray().also { arr -> contents.forEach { arr.put(it.toJson()) } }.toString())
                externalId?.let { put("external_id", it) }
                // The during_ad entry is always "false"; no constructor field can change it.
                put("during_ad", "false")
            }
    }

    // endregion

    // region Currency changes

    data class HardCurrencySpent(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "hard_currency_spent"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                // The balance is passed through as given; no arithmetic with quantity is done
                // here.
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
            }
    }

    /**
     * Same keys as HardCurrencySpent; only the event name tells spending from earning.
     */
    data class HardCurrencyEarned(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "hard_currency_earned"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
            }
    }

    /**
     * Like the other currency cases, plus an optional cost entry that is absent when null.
     */
    data class SoftCurrencyEarned(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
        val cost: Int? = null,
    ) : GameProgressionEvent() {
        override val eventName = "soft_currency_earned"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
                cost?.let { put("cost", it.toString()) }
            }
    }

    /**
     * This payload mirrors HardCurrencySpent key for key.
     */
    data class SoftCurrencySpent(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "soft_currency_spent"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
            }
    }

    // endregion

    // region Booster lifecycle

    data class BoostersPurchased(val boosters: List<GameBooster>) : GameProgressionEvent() {
        override val eventName = "boosters_purchased"
        /**
         * Each GameBooster's toJson keeps quantity and cost as JSON numbers inside the array text.
         */
        override val payload: Map<String, String>
            get() = mapOf("boosters" to JSONArray().also { arr -> boosters.forEach { arr.put(it.toJson()) } }.toString())
    }

    /**
     * The context entry is added only when non-null, so the smallest payload holds just name and
     * quantity.
     */
    data class BoosterUsed(val name: String, val quantity: Int, val context: String? = null) : GameProgressionEvent() {
        override val eventName = "booster_used"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                context?.let { put("context", it) }
            }
    }

    // endregion

    // region Store / shop interactions

    data class InGameShopOpen(val products: List<InGameShopProduct>) : GameProgressionEvent() {
        override val eventName = "in_game_shop_open"
        /**
         * Products are serialized through shopProductJson, so price_micros stays numeric inside
         * the array text.
         */
        override val payload: Map<String, String>
            get() = mapOf("products" to JSONArray().also { arr -> products.forEach { arr.put(it.toJson()) } }.toString())
    }

    /** @param durationMs milliseconds the in-game shop stayed open. */
    data class InGameShopClose(val durationMs: Int? = null) : GameProgressionEvent() {
        override val eventName = "in_game_shop_close"
        /**
         * With a null durationMs the payload is an empty map.
         */
        override val payload: Map<String, String>
            get() = buildMap { durationMs?.let { put("duration_ms", it.toString()) } }
    }

    /**
     * Writes the same product keys as shopProductJson, but as a flat string map with price_micros
     * as text, plus iap_source.
     */
    data class InGameIapImpression(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val source: IapSource,
        val name: String? = null,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "in_game_iap_impression"
        override val payload: Map<String, String>
            get() = buildMap {
                put("game_product_id", gameProductId)
                put("product_id", productId)
                name?.let { put("name", it) }
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                put("iap_source", source.value)
                externalId?.let { put("external_id", it) }
            }
    }

    /**
     * Has the same fields and key set as InGameIapImpression and differs only in the event name.
     */
    data class InGameIapClick(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val source: IapSource,
        val name: String? = null,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "in_game_iap_click"
        override val payload: Map<String, String>
            get() = buildMap {
                put("game_product_id", gameProductId)
                put("product_id", productId)
                name?.let { put("name", it) }
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                put("iap_source", source.value)
                externalId?.let { put("external_id", it) }
            }
    }

    /**
     * Products go out as JSON array text, placement only when given, and during_ad is always
     * "false".
     */
    data class WebShopOpen(val products: List<WebShopProduct>, val placement: String? = null) : GameProgressionEvent() {
        override val eventName = "web_shop_open"
        override val payload: Map<String, String>
            get() = buildMap {
                put("products", JSONArray().also { arr -> products.forEach { arr.put(it.toJson()) } }.toString())
                placement?.let { put("placement", it) }
                put("during_ad", "false")
            }
    }

    /**
     * With a null durationMs, the payload holds only during_ad="false".
     */
    data class WebShopClose(val durationMs: Int? = null) : GameProgressionEvent() {
        override val eventName = "web_shop_close"
        override val payload: Map<String, String>
            get() = buildMap {
                durationMs?.let { put("duration_ms", it.toString()) }
                put("during_ad", "false")
            }
    }

    /**
     * Uses the same product keys as InGameIapClick, without iap_source but with a constant
     * during_ad.
     */
    data class WebShopClick(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val name: String? = null,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "web_shop_click"
        override val payload: Map<String, String>
            get() = buildMap {
                put("game_product_id", gameProductId)
                put("product_id", productId)
                name?.let { put("name", it) }
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                externalId?.let { put("external_id", it) }
                put("during_ad", "false")
            }
    }

    // endregion

    // region Account / social & custom

    data class ExternalAccountLinked(val externalPlatformName: String) : GameProgressionEvent() {
        override val eventName = "external_account_linked"
        /**
         * This is a single-entry payload with no optional fields.
         */
        override val payload: Map<String, String>
            get() = mapOf("external_platform_name" to externalPlatformName)
    }

    /**
     * A custom event. [name] becomes the `custom_event_name` payload entry. Prefer a typed case above
     * when one exists.
     */
    class Custom(val name: String, payload: Map<String, String> = emptyMap()) : GameProgressionEvent() {
        /**
         * As a plain class rather than a data class, Custom uses reference equality and has no
         * generated copy or toString.
         */
        override val eventName = "game_custom_event"
        /**
         * Because the right side of + wins, a caller entry named custom_event_name is replaced by
         * name. For example, Custom("tutorial", mapOf("custom_event_name" to "x", "step" to "2"))
         * gives {custom_event_name=tutorial, step=2}. The map is built once at construction.
         */
        override val payload: Map<String, String> = payload + ("custom_event_name" to name)
    }

    /** An event with an arbitrary [eventName] and [payload]. Prefer the typed cases above. */
    data class Raw(override val eventName: String, override val payload: Map<String, String>) : GameProgressionEvent()

    // endregion

    companion object {
        /**
         * Builds the shared product JSON for both shop product types. Name and externalId are
         * omitted when null, and priceMicros is stored as a JSON number rather than a string.
         */
        fun shopProductJson(
            gameProductId: String,
            productId: String,
            name: String?,
            priceMicros: Long,
            currencyCode: String,
            externalId: String?,
        ): JSONObject = JSONObject().apply {
            put("game_product_id", gameProductId)
            put("product_id", productId)
            name?.let { put("name", it) }
            put("price_micros", priceMicros)
            put("currency_code", currencyCode)
            externalId?.let { put("external_id", it) }
        }
    }
}
