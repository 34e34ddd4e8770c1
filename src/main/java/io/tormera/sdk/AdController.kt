/*
 * Wires SDK components, all injected after construction through lateinit fields, and drives banner
 * view creation, start-up and teardown. createBannerAdView keys banners by activity hash,
 * registers lifecycle callbacks once per key and appends a new slot to the banner roller.
 * initializeAndRun loads the session, syncs the clock, connects referrer and billing, starts
 * manifest sync at most once, then syncs purchases and data. If the manifest start fails, it
 * reports the error and parks onSuccess for later. reset tears that state down. Every lateinit
 * field must be assigned before any method runs, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class AdController(
    private val networkMonitor: NetworkMonitor,
    val repository: AdsSession,
    val logger: Logger
) {

    /**
     * Holds the onSuccess parked by a failed manifest start; taking it with getAndSet(null)
     * ensures each stored callback is invoked at most once.
     */
    internal val pendingCallback = AtomicReference<(() -> Unit)?>(null)
    /**
     * When true, the next failed initialization runs its parked onSuccess at once and resets this
     * flag to false.
     */
    internal val cleanupPending = AtomicBoolean(false)
    lateinit var monotonicClock: MonotonicClock
    lateinit var fileSystem: FileSystem

    lateinit var adSelector: AdSelector
    lateinit var bannerAdSelector: AdSelector
    lateinit var imageCache: ImageCache
    lateinit var imageLoader: AssetRepository
    lateinit var assetCache: FileStore
    lateinit var assetCleaner: AdAssetCacheCleaner
    lateinit var breathMonitor: BreathMonitor
    lateinit var synchronizer: DataSynchronizer

    lateinit var controller: ServiceHolder
    lateinit var manifestSynchronizer: ManifestSyncScheduler
    lateinit var activePurchasesSynchronizer: PurchaseSyncer
    lateinit var bannerAdRoller: BannerAdRoller
    lateinit var inAppPurchaseManager: InAppPurchaseManager
    lateinit var googlePlayInstallReferrerTracker: InstallReferrerListener

    fun createBannerAdView(activity: Activity, listener: AdViewListener): TormeraAdView {
        // The hash is the slot key, so repeated calls for the same activity reuse one lifecycle
        // registration.
        val activityHash = activity.hashCode()
        // Lifecycle callbacks are registered only once per activity
        if (!bannerAdRoller.slotIds.contains(activityHash)) {
            bannerAdRoller.slotIds.add(activityHash)
            activity.application.registerActivityLifecycleCallbacks(
                BannerActivityLifecycleCallbacks(bannerAdRoller, activityHash)
            )
        }
        bannerAdRoller.slotId = activityHash
        bannerAdRoller.adViewListener = listener
        val adView = TormeraAdView(bannerAdRoller, listener, activity)
        // Only the first banner is used as a source, so a new view starts from that view's
        // content.
        val existingView = bannerAdRoller.banners.map { it.adView }.firstOrNull()
        if (existingView != null) {
            adView.copyContentFromExistingView(existingView, bannerAdRoller)
        }
        bannerAdRoller.banners = bannerAdRoller.banners + BannerSlot(activityHash, adView, listener)
        return adView
    }

    suspend fun initializeAndRun(onError: (Exception) -> Unit, onSuccess: () -> Unit) {
        repository.session().loadAll()
        monotonicClock.sync()
        googlePlayInstallReferrerTracker.connect()
        inAppPurchaseManager.startConnection()
        var initException: Exception? = null
        try {
            // The manifest sync is started only once
            if (!manifestSynchronizer.isStarted.getAndSet(true)) {
                manifestSynchronizer.interactor.initialise {}
            }
        } catch (ex: Exception) {
            initException = ex
        }
        activePurchasesSynchronizer.syncPurchases()
        synchronizer.start()
        if (initException != null) {
            onError(initException)
            // The callback is stored after onError runs, and it stays stored until cleanupPending
            // triggers it, another reader takes it, or reset clears it.
            pendingCallback.set(onSuccess)
            if (cleanupPending.getAndSet(false)) {
                pendingCallback.getAndSet(null)?.invoke()
            }
        }
    }

    fun reset() {
        pendingCallback.set(null)
        cleanupPending.set(false)
        synchronizer.stop()
        synchronizer.release()
        // Views are destroyed before the list is replaced, because replacing it first would drop
        // the only references to them.
        bannerAdRoller.banners.forEach { it.adView.destroy() }
        bannerAdRoller.banners = ArrayList()
        bannerAdRoller.adViewListener = null
        bannerAdRoller.currentBannerAd = null
        bannerAdRoller.rollerJob?.cancel()
        bannerAdRoller.stateSubscription.block()
        val billingConnection = inAppPurchaseManager.billingConnection
        // A null client skips endConnection through the safe call, and the field is cleared in
        // both cases.
        billingConnection.billingClient?.endConnection()
        billingConnection.billingClient = null
        billingConnection.connectionHandle?.cancel()
        billingConnection.connectionHandle = null
        BannerAdCommunication.callbacks.clear()
    }

}
