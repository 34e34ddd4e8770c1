package io.tormera.sdk

// AdController's older show check, moved here from AdController.kt: nothing calls it, and it calls
// TormeraAdShowManager, AdSelector and AdShowValidator under names they no longer have
// (TormeraAdShowManager.showAd does this check now). It stays out of the build.
@Throws(ShowError::class)
internal fun AdController.tryShowAd(adFlowSource: AdFlowParams): Boolean {
    val service = controller.service
    val breathController = service.breathMonitor
    // Showing is refused when offline ads are disabled in the current settings.
    val isOfflineMode = breathController.currentState.settings.offlineAdsEnabled
    if (!isOfflineMode) {
        throw ShowError(ShowError.Type.OFFLINE_ADS_DISABLED)
    }
    val metaConfig = service.configProvider.metaConfig
    // With no meta config, online playback counts as enabled.
    val playbackOnline = metaConfig?.playbackOnlineEnabled ?: true
    // isOfflineMode is always true here, so only playbackOnline decides.
    if (!playbackOnline && isOfflineMode) {
        throw ShowError(ShowError.Type.ONLINE_ADS_DISABLED)
    }
    if (service.purchaseMonitor.isPurchasePending()) {
        throw ShowError(ShowError.Type.NO_AD_AVAILABLE, "in_game_purchase_pending")
    }
    val manifestAds = service.repository.session().ads()
    val metaConf = service.adSelector
    val fileManager = metaConf.filterPlayable(metaConf.toCandidates(manifestAds))
    fileManager.joinToString { "${it.ad.type}/${it.ad.id.value}" }
    // A refusal from the selector skips the fallback selection
    var fallbackAllowed = true
    val preferredAd = try {
        metaConf.selectForSource(adFlowSource, fileManager)
    } catch (e: AdSelector.NoAdAvailableException) {
        fallbackAllowed = false
        null
    }
    // The fallback selection runs only when the preferred selection returns null without
    // throwing.
    val suitableAd = if (preferredAd == null && fallbackAllowed) {
        metaConf.selectAd(fileManager, adFlowSource, false)
    } else {
        preferredAd
    }
    AdShowValidator.instance.selectAdToShow(manifestAds, suitableAd, adFlowSource)
    // Every path that does not throw returns true. Failures arrive as ShowError.
    return true
}
