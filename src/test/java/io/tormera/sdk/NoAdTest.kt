/*
 * Maps each no-ad case to the ShowError type and message that AdSelector and AdShowValidator
 * produce. reason builds a fresh selector, picks from the given ads for the flow, and lets the
 * validator decide. A pick that succeeds yields "shown", and a ShowError becomes its beautified
 * type plus its message. After each test the event handler's items are removed, so events stored
 * here do not reach later tests.
 */
package io.tormera.sdk

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A show with no ad to give: each missing ad gives its reason. */
@RunWith(RobolectricTestRunner::class)
class NoAdTest {
    private val context = RuntimeEnvironment.getApplication()
    private val handler get() = ComponentProvider.eventComponent(context).handler

    @After
    fun tearDown() = runBlocking { handler.removeByIds(handler.fetchItems().map { it.id }) }

    private fun ad(id: String, asset: Ad.Asset, purchase: Product) = Ad(id, 1, "video/mp4", 4, AdvertisingSource("h", "m", "l"),
        AdvertisingConfig(1.0, null, null, false), AdvertisingAuction(1.0, 1, "android"), purchase, null, false, true, asset, null, null)

    private fun product(id: String) = Product.SimpleProduct(id, ProductType.CONSUMABLE, null, null, null, null, null, null)

    private fun reason(ads: List<Ad>, flow: AdFlowParams): String {
        // A new selector on every call keeps selection state from carrying over between cases.
        val selector = AdSelector(AdPickerType.FULLSCREEN, ComponentProvider.configProvider(context), ComponentProvider.storage(context),
            StorageConfig(context.filesDir.path, kotlinx.coroutines.Dispatchers.IO), TaggedLogger("AdSelector"))
        val error = try {
            AdShowValidator.selectAdToShow(ads, selector.selectAd(ads, flow), flow)
            // This return leaves reason itself, so only a thrown ShowError reaches the formatting
            // below.
            return "shown"
        } catch (e: ShowError) {
            e
        }
        // A null message prints as "null", as in "no_ad_cached null".
        return "${error.type.nameBeautified} ${error.message}"
    }

    @Test
    fun eachMissingAdGivesItsReason() {
        // Robolectric's network has no internet: offline ads are refused before any choice.
        val offline = try {
            // Either returns normally, which gives null, or throws, which gives the error's type.
            AdShowValidator.validateAdsAvailable(ComponentProvider.configProvider(context), ComponentProvider.breathMonitor(context))
            null
        } catch (e: ShowError) {
            e.type
        }
        assertEquals(ShowError.Type.OFFLINE_ADS_DISABLED, offline)
        val auto = AdFlowParams.AutomaticTriggerParams()
        assertEquals("no_ad_cached null", reason(emptyList(), auto))
        // An ad whose asset is Ad.Asset.Empty gives no_ad_assets_loaded.
        assertEquals("no_ad_assets_loaded null", reason(listOf(ad("ad-1", Ad.Asset.Empty, product("gems"))), auto))
        val loading = listOf(ad("ad-1", Ad.Asset.Path("ad-1.mp4"), product("gems")))
        // With the asset present but the SimpleProduct not loaded, the data counts as still
        // loading.
        assertEquals("no_ad_data_loaded new_ads_not_yet_finished_loading", reason(loading, auto))
        // Asking for a product id that no ad carries gives no_ad_available.
        assertEquals("no_ad_available specific_in_app_purchase_not_found", reason(loading, AdFlowParams.ManualProductParams("coins")))
        assertEquals("no_ad_data_loaded specific_in_app_purchase_not_loaded", reason(loading, AdFlowParams.ManualProductParams("gems")))
        val billing = Product.BillingInternalErrorProduct("gems", ProductType.CONSUMABLE, null, null, 6, "billing", null, null, null, null)
        // The billing error product's failure becomes the message.
        assertEquals("no_ad_data_loaded billing_internal_error", reason(listOf(ad("ad-1", Ad.Asset.Path("ad-1.mp4"), billing)), auto))
    }
}
