/*
 * Pairs an optional bitmap with the ComposeOverlay it belongs to.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

class ProductImage(
    val bitmap: ImageBitmap?,
    val product: ComposeOverlay
)
