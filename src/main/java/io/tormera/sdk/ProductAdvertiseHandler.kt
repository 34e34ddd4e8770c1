package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ProductAdvertiseHandler(
    private val logger: Logger,
    private val repository: AdsSession,
    private val ad: TormeraAdBase,
    private val purchaseManager: PurchaseManager2,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val webShopLauncher: WebShopReturnHandler = WebShopReturnHandler(logger),
    private val webShopUrlBuilder: ClickUrlMacroResolver = ClickUrlMacroResolver(),
) : OnlineAdBase(logger, repository, ad) {

    fun onProductAdvertised(product: ComposeOverlay) {
        val productId = product.productId()

        purchaseManager.logger.i("onProductAdvertised - productId = $productId")

        // Runs in a new scope on the purchase manager's dispatcher, so this call returns at once
        // and the work is not bound to this handler.
        CoroutineScope(purchaseManager.ioDispatcher).launch {
            PersistJob(purchaseManager, productId)
        }
    }
}
