/*
 * Drives a CapabilitiesCache through a series of stored-ad, network and pending-purchase states,
 * and checks the segment-control state and reason it reports for each one. The test writes ads
 * into the session repository, and the cache reads that same repository through a lambda. tearDown
 * empties the repository so later tests start without these ads. network shadows the active
 * network's capabilities before it builds the NetworkMonitor. state runs one request and turns the
 * result into a two-element list, or into null when the request returns null.
 */
package io.tormera.sdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Capabilities: whether an ad would be shown, from the stored ads, the network and the last manifest. */
@RunWith(RobolectricTestRunner::class)
class CapabilitiesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The getter looks the session up again on each access, and the caches' lambdas call it too.
     */
    private val ads get() = ComponentProvider.eventComponent(context).session()

    @After
    fun tearDown() = runBlocking { ads.deleteAll(ads.getCached()) }

    private fun network(online: Boolean): NetworkMonitor {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Without NET_CAPABILITY_INTERNET the capabilities stay empty, and the offline cache below
        // depends on that.
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return NetworkMonitor(context, TaggedLogger("NetworkMonitor"))
    }

    /**
     * Only the id, asset and product vary between ads; source, config and auction are fixed.
     */
    private fun ad(id: String, asset: Ad.Asset, purchase: Product) = Ad(id, 1, "video/mp4", 4, AdvertisingSource("h", "m", "l"),
        AdvertisingConfig(1.0, null, null, false), AdvertisingAuction(1.0, 1, "android"), purchase, null, false, true, asset, null, null)

    private fun loaded() = Product.OfferProduct("gems", ProductType.CONSUMABLE, null, null, "Gems", null, emptyList(), null, null, null, null)

    private fun billingConnectionError() =
        Product.BillingConnectionErrorProduct("gems", ProductType.CONSUMABLE, null, null, 3, "billing", null, null, null, null)

    /**
     * Uses the automatic-trigger flow by default, and returns null when request returns null.
     */
    private fun state(cache: CapabilitiesCache, flow: AdFlowParams = AdFlowParams.AutomaticTriggerParams()) =
        runBlocking { cache.request(flow) }?.let { listOf(it.segmentControlState, it.segmentControlReason) }

    @Test
    fun stateFollowsTheNetworkThePendingPurchaseAndTheFirstSurfacedAd() {
        val offline = CapabilitiesCache(network(false), { ads }, { false }, Dispatchers.IO)
        // A one-element list gives the lambda a flag that the test can flip between requests.
        val pending = mutableListOf(false)
        val cache = CapabilitiesCache(network(true), { ads }, { pending[0] }, Dispatchers.IO)
        assertEquals(listOf(SegmentControlState.NOT_NEEDED, null), state(cache))

        runBlocking { ads.store(listOf(ad("ad-1", Ad.Asset.Empty, loaded()))) }
        // An ad whose asset is Ad.Asset.Empty counts as still loading.
        assertEquals(listOf(SegmentControlState.NOT_READY, SegmentControlReason.ASSET_LOADING), state(cache))
        // With the same stored ad, the offline cache still reports NOT_NEEDED with no reason.
        assertEquals(listOf(SegmentControlState.NOT_NEEDED, null), state(offline))
        pending[0] = true
        // A pending purchase wins over the loading ad.
        assertEquals(listOf(SegmentControlState.NOT_NEEDED_IAP_PENDING, null), state(cache))
        pending[0] = false

        // The same id is stored again with a loaded asset, and the reason now follows its
        // billing-error product.
        runBlocking { ads.store(listOf(ad("ad-1", Ad.Asset.Path("ad-1.mp4"), billingConnectionError()))) }
        assertEquals(listOf(SegmentControlState.NOT_READY, SegmentControlReason.BILLING_CONNECTION_ERROR), state(cache))

        runBlocking { ads.store(listOf(ad("ad-1", Ad.Asset.Path("ad-1.mp4"), loaded()))) }
        // Once both asset and product are loaded, the ad is ready but waits for a show
        // opportunity.
        assertEquals(listOf(SegmentControlState.NOT_READY, SegmentControlReason.AWAITING_SHOW_OPPORTUNITY), state(cache))
        // A segment-control show that finds an eligible ad applies the segment until the next attempt.
        assertEquals(listOf(SegmentControlState.APPLIED, null), state(cache, AdFlowParams.OverrideParams))
        // A manual-product flow gets null, even for the product id the ad carries.
        assertEquals(null, state(cache, AdFlowParams.ManualProductParams("gems")))
        // Presenting the override flow ends the applied segment.
        runBlocking { cache.present(AdFlowParams.OverrideParams) }
        assertEquals(listOf(SegmentControlState.NOT_READY, SegmentControlReason.AWAITING_SHOW_OPPORTUNITY), state(cache))
    }
}
