/*
 * Holds a block of settings that Gson parses from JSON. Each property is bound to a snake_case key
 * by @SerializedName, and Gson writes the backing fields directly, so the private setters keep
 * other code from changing values after parsing. Every property is nullable and stays null when
 * its key is missing, so readers must supply their own defaults. Two values, platform and
 * publisherName, have no public getter and are read only by equals, hashCode and toString. Those
 * three methods cover the same 42 properties in declaration order.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class MetaDTO {
    /**
     * Any Int the JSON holds is stored as it is. Nothing in this class checks ranges, so zero or a
     * negative value reaches callers unchanged, and the same holds for every Int property below.
     */
    @SerializedName("ttl")
    var ttl: Int? = null
        private set

    @SerializedName("app_id")
    var appId: String? = null
        private set

    @SerializedName("title")
    var title: String? = null
        private set

    /**
     * Private with no getter, so outside this class its value is seen only through toString; it
     * still makes two instances unequal when it differs.
     */
    @SerializedName("platform")
    private var platform: String? = null

    @SerializedName("bundle_id")
    var bundleId: String? = null
        private set

    @SerializedName("publisher_id")
    var publisherId: String? = null
        private set

    /**
     * Like platform, only Gson writes it, and only equals, hashCode and toString read it.
     */
    @SerializedName("publisher_name")
    private var publisherName: String? = null

    @SerializedName("user_agent")
    var userAgent: String? = null
        private set

    @SerializedName("region")
    var region: String? = null
        private set

    /**
     * For this and every other Boolean? property, null is a third state beside true and false:
     * equals treats null and false as different, so an explicit false and a missing key give
     * unequal objects.
     */
    @SerializedName("test_mode_enabled")
    var testModeEnabled: Boolean? = null
        private set

    /**
     * Keys that start with is_ lose that prefix in the Kotlin name but get it back in toString,
     * here as isFullscreenCTAEnabled with CTA in capitals.
     */
    @SerializedName("is_fullscreen_cta_enabled")
    var fullscreenCtaEnabled: Boolean? = null
        private set

    @SerializedName("playback_mute_by_default_enabled")
    var playbackMuteByDefaultEnabled: Boolean? = null
        private set

    /**
     * The JSON key names neither rewarded nor seconds; only the Kotlin name does. Searching
     * payloads needs playback_skip_delay, and toString prints the value as
     * playbackSkipButtonRewardedDelaySeconds.
     */
    @SerializedName("playback_skip_delay")
    var playbackSkipRewardedDelaySeconds: Int? = null
        private set

    @SerializedName("playback_skip_rewarded_loading_enabled")
    var playbackSkipRewardedLoadingEnabled: Boolean? = null
        private set

    /**
     * Unlike the rewarded value above, this key does name interstitial; toString labels it
     * playbackSkipButtonInterstitialDelaySeconds.
     */
    @SerializedName("playback_skip_interstitial_delay")
    var playbackSkipInterstitialDelaySeconds: Int? = null
        private set

    @SerializedName("playback_skip_interstitial_loading_enabled")
    var playbackSkipInterstitialLoadingEnabled: Boolean? = null
        private set

    @SerializedName("playback_online_enabled")
    var playbackOnlineEnabled: Boolean? = null
        private set

    @SerializedName("playback_close_after_purchase_enabled")
    var playbackCloseAfterPurchaseEnabled: Boolean? = null
        private set

    @SerializedName("ad_completion_autoskip_interstitial_enabled")
    var adCompletionAutoskipInterstitialEnabled: Boolean? = null
        private set

    @SerializedName("ad_completion_autoskip_rewarded_enabled")
    var adCompletionAutoskipRewardedEnabled: Boolean? = null
        private set

    /**
     * The key has no seconds suffix, and toString prints adCompletionCloseButtonDelaySeconds, so
     * JSON, code and log output use three different names for this value. The offline value below
     * follows the same pattern.
     */
    @SerializedName("ad_completion_close_delay")
    var adCompletionCloseDelaySeconds: Int? = null
        private set

    @SerializedName("ad_completion_offline_close_delay")
    var adCompletionOfflineCloseDelaySeconds: Int? = null
        private set

    @SerializedName("banner_ad_roller_timeout_seconds")
    var bannerAdRollerTimeoutSeconds: Int? = null
        private set

    @SerializedName("is_event_detailed_reason_enabled")
    var eventDetailedReasonEnabled: Boolean? = null
        private set

    /**
     * toString prints this value as completeShowOnAppForceClose, a label used nowhere else in this
     * class, so logs must be searched by that label.
     */
    @SerializedName("give_offline_reward_for_app_force_close")
    var giveOfflineRewardForAppForceClose: Boolean? = null
        private set

    @SerializedName("playback_unresponsive_timer_seconds")
    var playbackUnresponsiveTimerSeconds: Int? = null
        private set

    @SerializedName("is_show_fail_for_missing_manual_product_enabled")
    var showFailForMissingManualProductEnabled: Boolean? = null
        private set

    /**
     * For the list properties, a missing key or a JSON null leaves null, while [] gives an empty
     * list. equals tells these apart, and ArrayList equality compares element by element in order,
     * so [a, b] and [b, a] are unequal.
     */
    @SerializedName("external_analytics_events")
    var externalAnalyticsEvents: ArrayList<String>? = null
        private set

    @SerializedName("is_external_analytics_enabled")
    var externalAnalyticsEnabled: Boolean? = null
        private set

    @SerializedName("session_depth_events")
    var sessionDepthEvents: ArrayList<String>? = null
        private set

    @SerializedName("session_depth_differentiators")
    var sessionDepthDifferentiators: ArrayList<String>? = null
        private set

    /**
     * Gson parses this nested object into EventsPriorityDTO. equals and hashCode here defer to
     * that type's own equals and hashCode, so two MetaDTOs match on this field only as far as that
     * type decides.
     */
    @SerializedName("events_priority")
    var eventsPriority: EventsPriorityDTO? = null
        private set

    /**
     * The JSON key is singular while the property name is plural, so payloads must use
     * allowed_on_action_event_type.
     */
    @SerializedName("allowed_on_action_event_type")
    var allowedOnActionEventTypes: ArrayList<String>? = null
        private set

    /**
     * The refetch flag and its throttle delay are separate keys. Either one can arrive without the
     * other, and this class keeps both exactly as given.
     */
    @SerializedName("user_context_refetch_enabled")
    var userContextRefetchEnabled: Boolean? = null
        private set

    @SerializedName("user_context_refetch_throttle_delay")
    var userContextRefetchThrottleDelaySeconds: Int? = null
        private set

    @SerializedName("manifest_fetch_fixed_interval_seconds")
    var manifestFetchFixedIntervalSeconds: Int? = null
        private set

    @SerializedName("is_active_purchases_sync_enabled")
    var activePurchasesSyncEnabled: Boolean? = null
        private set

    /**
     * This flag reads the opposite way to the Enabled flags around it: true means HTTP/2 is
     * disabled. Null still differs from false in equals.
     */
    @SerializedName("http_client_http2_disabled")
    var httpClientHttp2Disabled: Boolean? = null
        private set

    /**
     * The four timeout values are kept independently. Nothing here checks that any of them is
     * positive or that the call timeout covers connect, write and read.
     */
    @SerializedName("http_client_connect_timeout_seconds")
    var httpClientConnectTimeoutSeconds: Int? = null
        private set

    @SerializedName("http_client_call_timeout_seconds")
    var httpClientCallTimeoutSeconds: Int? = null
        private set

    @SerializedName("http_client_write_timeout_seconds")
    var httpClientWriteTimeoutSeconds: Int? = null
        private set

    @SerializedName("http_client_read_timeout_seconds")
    var httpClientReadTimeoutSeconds: Int? = null
        private set

    /**
     * Compares all 42 properties with Kotlin's !=, which checks for null and then calls equals.
     * Two nulls therefore match, null against a value does not, and boxed Ints compare by value
     * rather than identity. The first mismatch returns false at once.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MetaDTO) return false

        if (ttl != other.ttl) return false
        if (appId != other.appId) return false
        if (title != other.title) return false
        if (platform != other.platform) return false
        if (bundleId != other.bundleId) return false
        if (publisherId != other.publisherId) return false
        if (publisherName != other.publisherName) return false
        if (userAgent != other.userAgent) return false
        if (region != other.region) return false
        if (testModeEnabled != other.testModeEnabled) return false
        if (fullscreenCtaEnabled != other.fullscreenCtaEnabled) return false
        if (playbackMuteByDefaultEnabled != other.playbackMuteByDefaultEnabled) return false
        if (playbackSkipRewardedDelaySeconds != other.playbackSkipRewardedDelaySeconds) return false
        if (playbackSkipRewardedLoadingEnabled != other.playbackSkipRewardedLoadingEnabled) return false
        if (playbackSkipInterstitialDelaySeconds != other.playbackSkipInterstitialDelaySeconds) return false
        if (playbackSkipInterstitialLoadingEnabled != other.playbackSkipInterstitialLoadingEnabled) return false
        if (playbackOnlineEnabled != other.playbackOnlineEnabled) return false
        if (playbackCloseAfterPurchaseEnabled != other.playbackCloseAfterPurchaseEnabled) return false
        if (adCompletionAutoskipInterstitialEnabled != other.adCompletionAutoskipInterstitialEnabled) return false
        if (adCompletionAutoskipRewardedEnabled != other.adCompletionAutoskipRewardedEnabled) return false
        if (adCompletionCloseDelaySeconds != other.adCompletionCloseDelaySeconds) return false
        if (adCompletionOfflineCloseDelaySeconds != other.adCompletionOfflineCloseDelaySeconds) return false
        if (bannerAdRollerTimeoutSeconds != other.bannerAdRollerTimeoutSeconds) return false
        if (eventDetailedReasonEnabled != other.eventDetailedReasonEnabled) return false
        if (giveOfflineRewardForAppForceClose != other.giveOfflineRewardForAppForceClose) return false
        if (playbackUnresponsiveTimerSeconds != other.playbackUnresponsiveTimerSeconds) return false
        if (showFailForMissingManualProductEnabled != other.showFailForMissingManualProductEnabled) return false
        if (externalAnalyticsEvents != other.externalAnalyticsEvents) return false
        if (externalAnalyticsEnabled != other.externalAnalyticsEnabled) return false
        if (sessionDepthEvents != other.sessionDepthEvents) return false
        if (sessionDepthDifferentiators != other.sessionDepthDifferentiators) return false
        if (eventsPriority != other.eventsPriority) return false
        if (allowedOnActionEventTypes != other.allowedOnActionEventTypes) return false
        if (userContextRefetchEnabled != other.userContextRefetchEnabled) return false
        if (userContextRefetchThrottleDelaySeconds != other.userContextRefetchThrottleDelaySeconds) return false
        if (manifestFetchFixedIntervalSeconds != other.manifestFetchFixedIntervalSeconds) return false
        if (activePurchasesSyncEnabled != other.activePurchasesSyncEnabled) return false
        if (httpClientHttp2Disabled != other.httpClientHttp2Disabled) return false
        if (httpClientConnectTimeoutSeconds != other.httpClientConnectTimeoutSeconds) return false
        if (httpClientCallTimeoutSeconds != other.httpClientCallTimeoutSeconds) return false
        if (httpClientWriteTimeoutSeconds != other.httpClientWriteTimeoutSeconds) return false
        if (httpClientReadTimeoutSeconds != other.httpClientReadTimeoutSeconds) return false

        return true
    }

    /**
     * Folds the same 42 properties in the order equals uses, with multiplier 31 and null counting
     * as 0; Int overflow wraps silently. Example: with only httpClientWriteTimeoutSeconds = 10 and
     * httpClientReadTimeoutSeconds = 30 set, the result stays 0 until the write step gives 10,
     * then the read step gives 31 * 10 + 30 = 340. This list must stay in step with equals so that
     * equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = ttl?.hashCode() ?: 0
        result = 31 * result + (appId?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (platform?.hashCode() ?: 0)
        result = 31 * result + (bundleId?.hashCode() ?: 0)
        result = 31 * result + (publisherId?.hashCode() ?: 0)
        result = 31 * result + (publisherName?.hashCode() ?: 0)
        result = 31 * result + (userAgent?.hashCode() ?: 0)
        result = 31 * result + (region?.hashCode() ?: 0)
        result = 31 * result + (testModeEnabled?.hashCode() ?: 0)
        result = 31 * result + (fullscreenCtaEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackMuteByDefaultEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipRewardedDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipRewardedLoadingEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipInterstitialDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipInterstitialLoadingEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackOnlineEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackCloseAfterPurchaseEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutoskipInterstitialEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutoskipRewardedEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionCloseDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (adCompletionOfflineCloseDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (bannerAdRollerTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (eventDetailedReasonEnabled?.hashCode() ?: 0)
        result = 31 * result + (giveOfflineRewardForAppForceClose?.hashCode() ?: 0)
        result = 31 * result + (playbackUnresponsiveTimerSeconds?.hashCode() ?: 0)
        result = 31 * result + (showFailForMissingManualProductEnabled?.hashCode() ?: 0)
        result = 31 * result + (externalAnalyticsEvents?.hashCode() ?: 0)
        result = 31 * result + (externalAnalyticsEnabled?.hashCode() ?: 0)
        result = 31 * result + (sessionDepthEvents?.hashCode() ?: 0)
        result = 31 * result + (sessionDepthDifferentiators?.hashCode() ?: 0)
        result = 31 * result + (eventsPriority?.hashCode() ?: 0)
        result = 31 * result + (allowedOnActionEventTypes?.hashCode() ?: 0)
        result = 31 * result + (userContextRefetchEnabled?.hashCode() ?: 0)
        result = 31 * result + (userContextRefetchThrottleDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (manifestFetchFixedIntervalSeconds?.hashCode() ?: 0)
        result = 31 * result + (activePurchasesSyncEnabled?.hashCode() ?: 0)
        result = 31 * result + (httpClientHttp2Disabled?.hashCode() ?: 0)
        result = 31 * result + (httpClientConnectTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientCallTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientWriteTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientReadTimeoutSeconds?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every property, the private ones included, so this output is the only outside view of
     * platform and publisherName. Several labels differ from the property names; for example,
     * activePurchasesSyncEnabled prints as isActivePurchasesSyncEnabled.
     */
    override fun toString(): String {
        return "MetaDTO(ttl=$ttl, appId=$appId, title=$title, platform=$platform, bundleId=$bundleId, publisherId=$publisherId, publisherName=$publisherName, userAgent=$userAgent, region=$region, testModeEnabled=$testModeEnabled, isFullscreenCTAEnabled=$fullscreenCtaEnabled, playbackMuteByDefaultEnabled=$playbackMuteByDefaultEnabled, playbackSkipButtonRewardedDelaySeconds=$playbackSkipRewardedDelaySeconds, playbackSkipRewardedLoadingEnabled=$playbackSkipRewardedLoadingEnabled, playbackSkipButtonInterstitialDelaySeconds=$playbackSkipInterstitialDelaySeconds, playbackSkipInterstitialLoadingEnabled=$playbackSkipInterstitialLoadingEnabled, playbackOnlineEnabled=$playbackOnlineEnabled, playbackCloseAfterPurchaseEnabled=$playbackCloseAfterPurchaseEnabled, adCompletionAutoSkipInterstitialEnabled=$adCompletionAutoskipInterstitialEnabled, adCompletionAutoSkipRewardedEnabled=$adCompletionAutoskipRewardedEnabled, adCompletionCloseButtonDelaySeconds=$adCompletionCloseDelaySeconds, adCompletionOfflineCloseButtonDelaySeconds=$adCompletionOfflineCloseDelaySeconds, bannerAdRollerTimeoutSeconds=$bannerAdRollerTimeoutSeconds, isEventDetailedReasonEnabled=$eventDetailedReasonEnabled, completeShowOnAppForceClose=$giveOfflineRewardForAppForceClose, playbackUnresponsiveTimerSeconds=$playbackUnresponsiveTimerSeconds, isShowFailForMissingManualProductEnabled=$showFailForMissingManualProductEnabled, externalAnalyticsEvents=$externalAnalyticsEvents, isExternalAnalyticsEnabled=$externalAnalyticsEnabled, sessionDepthEvents=$sessionDepthEvents, sessionDepthDifferentiators=$sessionDepthDifferentiators, eventsPriority=$eventsPriority, allowedOnActionEventTypes=$allowedOnActionEventTypes, userContextRefetchEnabled=$userContextRefetchEnabled, userContextRefetchThrottleDelaySeconds=$userContextRefetchThrottleDelaySeconds, manifestFetchFixedIntervalSeconds=$manifestFetchFixedIntervalSeconds, isActivePurchasesSyncEnabled=$activePurchasesSyncEnabled, httpClientHttp2Disabled=$httpClientHttp2Disabled, httpClientConnectTimeoutSeconds=$httpClientConnectTimeoutSeconds, httpClientCallTimeoutSeconds=$httpClientCallTimeoutSeconds, httpClientWriteTimeoutSeconds=$httpClientWriteTimeoutSeconds, httpClientReadTimeoutSeconds=$httpClientReadTimeoutSeconds)"
    }
}
