package io.tormera.sdk

import androidx.activity.ComponentActivity
import com.android.billingclient.api.BillingStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** In-app purchases on the billing as initialize joins it: the game's observer, added through the facade, hears them. */
@RunWith(RobolectricTestRunner::class)
class PurchaseObserverTest {
    @get:Rule
    val standIn = StandInServer()
    private val bought = mutableListOf<TormeraPurchasedProduct>()

    @After
    fun unpaidStore() = BillingStandIn.reset()

    @Test
    fun storePricesThenAnUnpaidPurchaseGrantsNothingAndAPaidOneIsConsumedObservedAndStored() {
        joinWifi()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Registered before initialize, so the manager that initialize builds carries this
        // observer.
        TormeraAds.addPurchaseObserver { bought += it }
        initializeWithAds(activity)
        val manager = TormeraAds.adController!!.inAppPurchaseManager
        // The manifest's ads get their products' store prices.
        val ads = runBlocking {
            // ad() builds a manifest ad with an unloaded SimpleProduct, and transform swaps in the
            // store's details.
            ProductDetailsRepository(manager, manager.cache, TaggedLogger("test"), Dispatchers.IO).transform(listOf(ad("coins_100"), ad("pearls")))
        }
        val price = (ads[0].inAppPurchase as Product.OfferProduct).offers.single().pricingPhases.single()
        assertEquals(listOf("€0.99", "EUR"), listOf(price.price, price.currencyCode))
        // Not in the store's catalogue: the store's answer is kept as the reason.
        assertTrue(ads[1].inAppPurchase is Product.MissingDetailsProduct)
        // single fails unless exactly one product comes back.
        val coins = runBlocking { manager.filterProducts(listOf(AdReference("coins_100", ProductCategory.CONSUMABLE))) }.single() as ProductInfo

        // An unpaid purchase returns NotCompleted, and the observer still hears it as PENDING.
        assertSame(ShowResult.NotCompleted, buy(manager, coins, activity))
        waitFor("the game's observer") { bought.isNotEmpty() }
        assertEquals(TormeraPurchaseStatus.PENDING, bought.single().status)
        assertTrue(BillingStandIn.owned.isEmpty() && BillingStandIn.consumed.isEmpty())

        BillingStandIn.paid = true
        // A paid purchase returns PurchaseDone with the token that the consumption and the upload
        // are checked against.
        val paid = buy(manager, coins, activity) as ShowResult.PurchaseDone
        waitFor("the consumption") { BillingStandIn.consumed == listOf(paid.purchaseToken) && bought.size == 2 }
        val product = bought.last()
        // gameProductId and externalId match the PurchaseCheckout that buy passes.
        assertEquals(listOf("coins_100", "gold_pack", "order-7", "DE"), listOf(product.id, product.gameProductId, product.externalId, product.billingCountryCode))
        assertEquals(TormeraPurchaseStatus.PURCHASED to 0.99, product.status to product.price)
        // The purchase event is stored and uploaded under its (hidden) name.
        waitFor("the purchase event") { standIn.server.uploaded(TypeNameMapper.nameOf(1)).any { it.toString().contains(paid.purchaseToken) } }
    }
}
