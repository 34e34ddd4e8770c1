/*
 * Runs one fullscreen ad show. It checks that ads may be shown, picks an ad from the active
 * session and resolves its cached video file. It then builds the PlayerAdBase, reports the
 * impression to the listener and launches AdActivity. The activity finds its state through
 * AdCommunicationRegistry, keyed by a random id passed in the intent, so the registry entry is
 * stored before startActivity. Failures before launch are thrown to the caller as exceptions.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.view.Window
import io.tormera.sdk.open.ads.AdActivity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.withContext

internal class TormeraAdShowManager(
    private val breathMonitor: BreathMonitor,
    private val repository: AdsSession,
    private val storage: Storage,
    private val fullscreenVideoAdPicker: AdSelector,
    private val configProvider: AdConfigProvider,
    private val mediationOverrideCache: AdPresenter,
    private val imageLoader: AssetRepository,
    private val inAppPurchaseManager: InAppPurchaseManager,
    private val activePurchasesCache: ActivePurchasesCache,
    private val logger: Logger,
    private val isTormeraDisabled: () -> Boolean = ConsentCheck.instance,
) {
    suspend fun showAd(
        activity: Activity,
        adType: AdType,
        showListener: ShowListener,
        extraParams: AdFlowParams,
        userAttributes: Map<String, Any>
    ) {
        // Any exception from this check stops the show before the session is read.
        AdShowValidator.validateAdsAvailable(configProvider, breathMonitor)
        // While the active purchases cache is enabled, no ad is shown, and
        // in_game_purchase_pending travels as the error message.
        if(activePurchasesCache.isEnabled())
            throw ShowError(ShowError.Type.NO_AD_AVAILABLE, "in_game_purchase_pending")
        val advertisings = repository.session().getActive()
        val adBundle = AdShowValidator
            .selectAdToShow(advertisings, fullscreenVideoAdPicker.selectAd(advertisings, extraParams), extraParams)

        // An ad of type 2 never gets a video path. For other ads the file lookup runs on the
        // cache's IO dispatcher, and the path is kept only if the file exists, so a missing file
        // yields null rather than an error.
        val videoPath = if(adBundle.ad.type != 2) adBundle.ad.getAssetPath()?.let { assetPath ->
            val videoCache = fullscreenVideoAdPicker.videoCache
            withContext(videoCache.ioDispatcher) { File(videoCache.rootPath, assetPath).takeIf { it.exists() }?.path }
        } else null
        // This request sits outside the try, but once it succeeds the finally's present call
        // follows it on every path, including the TORMERA_DISABLED throw.
        val segmentResult = mediationOverrideCache.request(extraParams)
        val playerAd: PlayerAdBase
        try {
            // This runs before the disabled check, so even a TORMERA_DISABLED show stores the ad
            // with shouldSurface false.
            consumeSurfaceFlag(adBundle, extraParams)
            // options!! throws NullPointerException if the selected bundle has no options. The
            // UUIDv7 string becomes the impression id reported below.
            playerAd = PlayerAdBase(adType, UUIDv7.generate().toString(), adBundle.ad, adBundle.options!!, extraParams, segmentResult?.segmentControlState, userAttributes, videoPath)
            // When disabled, a shadow_start event is still sent for the built ad and the show ends
            // with TORMERA_DISABLED, so the listener hears no impression.
            if (isTormeraDisabled()) {
                AnalyticsEvent.EventSender.send(
                    repository.handler,
                    event = AnalyticEventMeta("shadow_start", priority = Priority.MEDIUM),
                    ad = playerAd
                )
                throw ShowError(ShowError.Type.TORMERA_DISABLED)
            } else {
                showListener.onShowImpression(
                    TormeraAdInfo(
                        adId = playerAd.advertising.id,
                        impressionId = playerAd.objectId,
                        adType = playerAd.adType.name,
                        productId = playerAd.advertising.let { ProductOverlayFactory.create(it) }.identifier(),
                        campaignId = playerAd.advertising.campaignId,
                        gameProductId = playerAd.advertising.inAppPurchase.gameProductId,
                        externalId = playerAd.advertising.inAppPurchase.externalId
                    )
                )
            }
        } finally {
            mediationOverrideCache.present(extraParams)
        }

        // A fresh random id keys this show's communication, and the containsKey check below
        // refuses to overwrite an existing entry with the same id.
        val communicationId = UUID.randomUUID().toString()
        val communication = AdActivityCommunication(
            playerAd,
            showListener,
            repository,
            storage,
            ProductAdvertiseHandler(
                TaggedLogger(
                        ClassNameResolver.resolve(ProductAdvertiseHandler::class.java),
                ),
                repository,
                playerAd,
                inAppPurchaseManager
            ),
            breathMonitor,
            configProvider,
            imageLoader,
            communicationId
        )
        // The impression the listener heard above is stored (show_impression), once for this ad.
        communication.onlineMonetizationManager.onlineMonetizationOpportunity()
        val communications = AdCommunicationRegistry.communications
        if (communications.containsKey(communicationId)) {
            throw IllegalStateException("Ad already showing")
        }
        communications[communicationId] = communication

        val intent = Intent(activity, AdActivity::class.java)
        // Hand the host window's display cutout mode on to the ad activity
        var displayCutoutMode: Int? = null
        // On API 30 and up, this unwraps ContextWrappers until an Activity is found and reads its
        // window's cutout mode. On older versions, or if no Activity is found, the value stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var context: Context = activity
            var window: Window? = null
            while (true) {
                if (context is Activity) {
                    window = context.window
                    break
                }
                if (context !is ContextWrapper) break
                context = context.baseContext
            }
            displayCutoutMode = window?.attributes?.layoutInDisplayCutoutMode
        }
        intent.putExtra("pAOKCM", displayCutoutMode)
        IntentConfigurator.configure(intent, activity)
        // This is set after configure, so this key carries the communication id even if configure
        // had written to it.
        intent.putExtra("AD_ACTIVITY_ID_INTENT_KEY", communicationId)
        activity.startActivity(intent)
    }

    private suspend fun consumeSurfaceFlag(
        adBundle: AdBundle,
        extraParams: AdFlowParams
    ) {
        // Only OverrideParams shows write back, storing a copy of the ad with shouldSurface false
        // into the session.
        if(extraParams !is AdFlowParams.OverrideParams) return
        repository.session().store(
            ads = listOf(adBundle.ad.copy(shouldSurface = false))
        )
    }

}
