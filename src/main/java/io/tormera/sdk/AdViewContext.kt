/*
 * Bundles what a product ad view renders, with description and CTA text built later from a
 * Context.
 */
package io.tormera.sdk

import android.content.Context

internal data class AdViewContext(
    val productName: String,
    val description: (Context) -> String,
    val productImage: LocalImage?,
    val ctaButtonState: ButtonState,
    val clickListener: AdViewClickListener,
    val ctaText: (Context) -> String
)
