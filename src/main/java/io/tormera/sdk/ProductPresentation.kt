package io.tormera.sdk

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/**
 * The product an ad offers, as its screens show it: the image, the id, the overlay's product, the
 * texts and the price.
 */
interface ProductPresentation {
    fun loadImage(imageLoader: AssetRepository): ImageBitmap?

    fun identifier(): String

    fun toOverlayProduct(): OverlayProduct

    fun shortCtaText(): (Context) -> String

    fun descriptionText(): (Context) -> String

    fun priceLabel(): String
}
