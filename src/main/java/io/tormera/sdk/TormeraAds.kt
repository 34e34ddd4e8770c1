package io.tormera.sdk

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's facade: the game starts the SDK and makes its calls through it.
 */
class TormeraAds {
    companion object {
        internal val settings = SdkSettings()

        internal val logger: Logger = TaggedLogger("TormeraAds")

        internal val dispatcherProvider = DispatcherProvider()

        /** Whether an ad is being shown; guarded by sdkStateLock. */
        enum class SdkState { IDLE, SHOWING }

        internal val sdkStateLock = Any()

        @Volatile
        internal var sdkState: SdkState = SdkState.IDLE

        /** Where the initialization stands; guarded by lock, with the attempt's generation. */
        enum class AdState { IDLE, MANIFEST_PENDING }

        internal val lock = Any()

        @Volatile
        internal var state: AdState? = null

        @Volatile
        internal var generation: Int = 0

        /** The initialized SDK's components; set once an initialization attempt has finished. */
        @Volatile
        internal var adController: AdController? = null

        /** Purchases that came before initialization finished; handed to the observers after it. */
        internal val pendingPurchases = mutableListOf<TormeraPurchasedProduct>()

        /** The game's purchase observers. */
        internal val purchaseObservers = CopyOnWriteArrayList<PurchaseObserver>()

        /** The billing's own observer, made by initialize. */
        internal lateinit var mainPurchaseObserver: PurchaseObserver

        /**
         * Starts the SDK with the app's API key; the listener hears whether it succeeded.
         */
        @JvmStatic
        fun initialize(activity: Activity, apiKey: String, listener: InitializationListener) {
            io.tormera.sdk.initialize(activity, apiKey, listener)
        }

        /**
         * Shows a fullscreen ad; the listener hears the show, or why no ad was shown. One ad is shown
         * at a time.
         */
        @JvmStatic
        @JvmOverloads
        fun showAd(
            activity: Activity,
            adType: AdType,
            listener: ShowListener,
            extraParams: AdFlowParams = AdFlowParams.AutomaticTriggerParams(),
            params: Map<String, Any> = emptyMap(),
        ) {
            val error = synchronized(sdkStateLock) {
                when {
                    adController == null -> ShowError(ShowError.Type.NOT_INITIALIZED)
                    sdkState != SdkState.IDLE -> ShowError(ShowError.Type.ALREADY_SHOWING)
                    else -> null.also { sdkState = SdkState.SHOWING }
                }
            }
            val onFailure = ShowFailureHandler(
                adType, activity.applicationContext, ComponentProvider.eventComponent(activity).getHandler(), extraParams, params, listener,
            )
            if (error != null) return onFailure(error)
            CoroutineScope(Dispatchers.Main + IdleResetExceptionHandler(onFailure)).launch {
                io.tormera.sdk.showAd(activity, adType, listener, extraParams, params)
            }
        }

        /**
         * A banner view for the activity, or null before the SDK is initialized.
         */
        @JvmStatic
        fun createBannerAdView(activity: Activity, listener: AdViewListener): TormeraAdView? =
            adController?.createBannerAdView(activity, listener)

        /** The game's observer hears each product the user buys. */
        @JvmStatic
        fun addPurchaseObserver(observer: PurchaseObserver) {
            purchaseObservers += observer
        }

        /**
         * Stores the user's attributes (merged into those already stored) and tells the manifest
         * sync, which sends them with its next request.
         */
        @JvmStatic
        fun setUserAttributes(context: Context, userAttributes: Map<String, Any>) {
            CoroutineScope(dispatcherProvider.io).launch {
                io.tormera.sdk.setUserAttributes(context, userAttributes)
            }
        }

        /**
         * Whether an ad would be shown: the segment control state and its reason, from the stored
         * ads and the last manifest.
         */
        @JvmStatic
        fun getCapabilities(context: Context): TormeraCapabilities {
            val capabilities = ComponentProvider.capabilitiesCache(context.applicationContext).get()
            return TormeraCapabilities(
                capabilities.segmentControlState.beautified(),
                capabilities.segmentControlReason?.beautified(),
            )
        }
    }
}
