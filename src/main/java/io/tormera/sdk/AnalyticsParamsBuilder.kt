/*
 * Assembles the flat string-to-string parameter maps sent with analytics events. buildParams
 * starts from cached metadata, the token and the current network state. It then merges in device
 * info, SDK settings, consent and user fields, clock, ad, extras, network type, battery and
 * billing values. Each later put or putAll replaces an earlier entry with the same key, so the
 * order of steps decides which value wins. Fixed keys get an empty string when their source is
 * null, while optional keys are simply left out. getIdentifiers separately gathers device and
 * attribution ids from the IdProvider.
 */
package io.tormera.sdk

import android.content.Context
import android.provider.Settings

internal class AnalyticsParamsBuilder(
    private val monotonicClock: MonotonicClock,
    private val idProvider: IdProvider,
    private val networkMonitor: NetworkMonitor,
    private val batteryMonitor: BatteryMonitor,
    private val metaCache: UaSource,
    private val tokenCache: TokenCache,
    private val billingConfigCache: BillingConfigCache,
) {
    suspend fun buildParams(
        context: Context,
        adType: AdType?,
        ad: Ad?,
        eventObjectId: String?,
        extras: AdFlowParams?,
        segmentState: SegmentControlState?,
        connectionSource: NetworkState?,
        uiClickSource: ClickSource?,
        overlay: Overlay?,
        timestamp: String,
        startTime: Long?,
    ): Map<String, String> {
        val ua = metaCache.get()
        val cachedToken = tokenCache.token()
        val isTestMode = ua?.testModeEnabled ?: false
        val network = networkMonitor.currentState()
        // An explicit connectionSource takes precedence; otherwise the source comes from current
        // connectivity, so connected=false yields "offline".
        val source = connectionSource ?: if (network.connected) NetworkState.ONLINE else NetworkState.OFFLINE

        // The cached bundle id is used only if it fully matches BundleIdValidator.PATTERN; a null
        // or non-matching value falls back to the app's own package name.
        val bundleId = ua?.bundleId?.takeIf { it.matches(BundleIdValidator.PATTERN) }
        val effectiveBundleId = bundleId ?: context.packageName

        val params = mutableMapOf<String, String>(
            "timestamp" to timestamp,
            "has_connection" to network.connected.toString(),
            "source" to source.name.lowercase(),
            "is_test_mode" to isTestMode.toString(),
            "country" to (ua?.region ?: ""),
            "app_id" to (ua?.appId ?: ""),
            "bundle_id" to effectiveBundleId,
            "app_name" to (ua?.title ?: ""),
            "user_agent" to (ua?.userAgent ?: ""),
            "publisher_id" to (ua?.publisherId ?: ""),
            "token" to (cachedToken ?: ""),
        )

        // Device info is merged after the base keys, so any key it shares with them overrides the
        // earlier value.
        params.putAll(DeviceInfo.getDeviceInfo(context))

        val cfg = TormeraAds.settings
        params.putAll(
            mapOf(
                "sdk_version" to "6.3.0",
                "environment_type" to (cfg.environment.environmentType ?: ""),
                "tormera_enabled_value" to when (cfg.user.evaluateCondition()) {
                    null -> "unset"
                    true -> "enabled"
                    false -> "disabled"
                },
                "mediation_enabled" to cfg.environment.mediationEnabled.toString(),
            )
        )

        params.putAll(mapOf("app_version" to (AppInfo.version ?: "")))

        val consentParams = mutableMapOf<String, String>(
            "consent_do_not_sell" to cfg.consent.doNotSell.toString(),
            "consent_has_user_consent" to cfg.consent.hasUserConsent.toString(),
        )
        val clientUserId = cfg.user.text
        // client_user_id is added only when the text is both non-null and non-empty, so an empty
        // string is treated like an absent one.
        if (clientUserId != null && clientUserId.isNotEmpty()) {
            consentParams["client_user_id"] = clientUserId
        }
        val clientVariant = cfg.user.symbol
        if (clientVariant != null) {
            // Only the single character is sent, lowercased, e.g. 'B' becomes "b".
            consentParams["client_variant"] = clientVariant.lowercaseChar().toString()
        }
        params.putAll(consentParams)

        // The derived value from the clock is added only when serverTime returns non-null; a null
        // startTime is passed through unchanged.
        val remaining = monotonicClock.serverTime(startTime)
        if (remaining != null) {
            params["client_trusted_timestamp"] = remaining.toString()
        }

        if (ad != null) {
            params.putAll(
                mapOf(
                    "ad_id" to ad.id,
                    "ad_format" to if (ad.type == 0) "" else AdFormatUtils.getFormatName(ad.type),
                    "campaign_id" to (ad.campaignId ?: ""),
                    "goal" to "iap",
                    "product" to ad.inAppPurchase.productId,
                    "product_id" to ad.inAppPurchase.productId,
                    "segment_control_state" to (segmentState?.beautified() ?: ""),
                    "should_surface" to ad.shouldSurface.toString(),
                )
            )

            val gameProductId = ad.inAppPurchase.gameProductId
            // The game product id and external id are added only when present, so these keys may
            // be missing even when an ad is given.
            if (gameProductId != null) {
                params["game_product_id"] = gameProductId
            }

            val externalId = ad.inAppPurchase.externalId
            if (externalId != null) {
                params["external_id"] = externalId
            }
        }

        if (adType != null) {
            params["ad_type"] = adType.name.lowercase()
        }

        if (eventObjectId != null) {
            params["event_object_id"] = eventObjectId
            // overlay is only sent together with event_object_id, defaulting to NATIVE when none
            // is given.
            params["overlay"] = (overlay ?: Overlay.NATIVE).value
        }

        if (extras != null) {
            // Extras are merged after the base, settings and ad keys, so any overlapping key from
            // extras replaces those values.
            params.putAll(extras.buildParams())
        }

        if (uiClickSource != null) {
            params["ui_click_source"] = uiClickSource.name.lowercase()
        }

        val networkType = network.networkType
        if (networkType != null) {
            params["network_type"] = networkType.value
        }

        val batteryState = batteryMonitor.batteryState
        // Both battery keys are added together, or neither is when no battery state is known.
        if (batteryState != null) {
            params["battery_percentage"] = batteryState.percentage.toString()
            params["battery_charging"] = batteryState.charging.toString()
        }

        val billingConfig = billingConfigCache.get()
        if (billingConfig != null) {
            // billing_country_code appears only after a billing config has been cached.
            params["billing_country_code"] = billingConfig.countryCode
        }

        return params
    }

    /**
     * Device identifiers: `gaid` and `android_id` are always included; `app_set_id`, `adjust_id`
     * and `appsflyer_id` only when available.
     */
    fun getIdentifiers(): Map<String, String> {
        val gaid = idProvider.advertisingIdProvider.provideText()
        val androidId: String = Settings.Secure.getString(
            idProvider.contextHolder.context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        val appSetId = idProvider.appSetIdProvider.appSetId
        val adjustId = idProvider.attributionTracker.adjustId
        val appsFlyerId = idProvider.appsFlyerIdManager.appsFlyerId

        return buildMap {
            put("gaid", gaid)
            put("android_id", androidId)
            if (appSetId != null) put("app_set_id", appSetId)
            if (adjustId != null) put("adjust_id", adjustId)
            if (appsFlyerId != null) put("appsflyer_id", appsFlyerId)
        }
    }
}
