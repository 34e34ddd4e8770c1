/*
 * Exposes remote configuration as read-only properties that re-read the cached meta on every
 * access. When the cache returns null, or the field itself is null, each property falls back to a
 * fixed default. Nothing is stored, so a meta refresh in the cache is visible on the next property
 * read without rebuilding this object. The companion also holds a flat list of event names, built
 * by joining two lists.
 */
package io.tormera.sdk

/**
 * Provides remote config values from the cached meta, falling back to defaults.
 */
internal class AdConfigProvider(
    private val metaCache: UaSource
) {

    companion object {
        /**
         * The joined list keeps its order: the 16 mediation names come first, then 19 others, for
         * 35 entries with no duplicates. It is built once, when the companion is initialized.
         */
        val allEventNames = listOf(
            "mediation_initialize_attempt",
            "mediation_initialize_succeeded",
            "mediation_initialize_failed",
            "mediation_load_attempt",
            "mediation_load_succeeded",
            "mediation_load_failed",
            "mediation_show_attempt",
            "mediation_show_succeeded",
            "mediation_show_failed",
            "mediation_ad_revenue",
            "mediation_hidden",
            "mediation_destroy_attempt",
            "mediation_hide_attempt",
            "mediation_clicked",
            "mediation_reward_received",
            "mediation_extra_param_set"
        ) + listOf(
            "segment_start",
            "segment_end",
            "reward_earned",

            "hard_currency_spent",
            "hard_currency_earned",
            "soft_currency_earned",
            "soft_currency_spent",
            "boosters_purchased",
            "booster_used",

            "in_game_shop_open",
            "in_game_shop_close",
            "in_game_iap_impression",
            "in_game_iap_click",

            "web_shop_open",
            "web_shop_close",
            "web_shop_click",
            "web_shop_purchase",

            "external_account_linked",
            "game_custom_event",
        )
    }

    /**
     * This is a getter, not a stored value, so every read calls metaCache.get(). Two reads in a
     * row may therefore see different metas if the cache changes between them.
     */
    val metaConfig: MetaDTO? get() = metaCache.get()

    /**
     * If the meta or its field is null, the result is 20. Otherwise the meta value is returned
     * unchanged, with no range check.
     */
    val bannerAdRollerTimeoutSeconds: Int get() =
        metaConfig?.bannerAdRollerTimeoutSeconds ?: 20

    /**
     * The four HTTP client timeouts default to 30 s for the call and 10 s each for connect, read
     * and write.
     */
    val httpClientCallTimeoutSeconds: Int get() =
        metaConfig?.httpClientCallTimeoutSeconds ?: 30

    val httpClientConnectTimeoutSeconds: Int get() =
        metaConfig?.httpClientConnectTimeoutSeconds ?: 10

    val httpClientHttp2Disabled: Boolean get() =
        metaConfig?.httpClientHttp2Disabled ?: false

    val httpClientReadTimeoutSeconds: Int get() =
        metaConfig?.httpClientReadTimeoutSeconds ?: 10

    val httpClientWriteTimeoutSeconds: Int get() =
        metaConfig?.httpClientWriteTimeoutSeconds ?: 10

    /**
     * The skip delays default to 5 s for interstitials and 30 s for rewarded ads.
     */
    val playbackSkipInterstitialDelaySeconds: Int get() =
        metaConfig?.playbackSkipInterstitialDelaySeconds ?: 5

    val playbackSkipRewardedDelaySeconds: Int get() =
        metaConfig?.playbackSkipRewardedDelaySeconds ?: 30

    /**
     * All four autoskip and skip-loading flags default to false, so these features stay off unless
     * the meta turns them on.
     */
    val adCompletionAutoskipInterstitialEnabled: Boolean get() =
        metaConfig?.adCompletionAutoskipInterstitialEnabled ?: false

    val playbackSkipInterstitialLoadingEnabled: Boolean get() =
        metaConfig?.playbackSkipInterstitialLoadingEnabled ?: false

    val playbackSkipRewardedLoadingEnabled: Boolean get() =
        metaConfig?.playbackSkipRewardedLoadingEnabled ?: false

    val adCompletionAutoskipRewardedEnabled: Boolean get() =
        metaConfig?.adCompletionAutoskipRewardedEnabled ?: false
}
