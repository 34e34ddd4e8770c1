package io.tormera.sdk

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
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
        enum class SdkState { IDLE }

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

        /** Purchases that came before initialization finished; handed to the observers after it. */
        internal val networkObservers = mutableListOf<TormeraPurchasedProduct>()

        /** The game's purchase observers. */
        internal val purchaseObservers = CopyOnWriteArrayList<PurchaseObserver>()

        /** The billing's own observer, made by initialize. */
        internal lateinit var mainPurchaseObserver: PurchaseObserver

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
