/*
 * Presents an offer-type in-app purchase from an ad. It reads the product config once, at
 * construction, and derives CTA text, a subtitle, a price label, pricing descriptions and an
 * overlay model from the offers. Every price method uses the pricing phases of the first offer.
 * displayedPhase chooses which of those phases is the shown price. Text that needs resources is
 * returned as Context lambdas, and formatPeriod turns ISO-8601 periods into unit words.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.text.Regex

internal abstract class SubscriptionProduct(r: Ad) : ProductPresentation {
    /**
     * The cast throws at construction when the purchase is not an OfferProduct.
     */
    private val productConfig = r.inAppPurchase as Product.OfferProduct
    val productId = productConfig.productId
    val productName = productConfig.name
    private val imageUrl = productConfig.iconUrl
    val priceFormat = productConfig.type

    val phases = productConfig.offers
    /**
     * Only the first offer's pricingPhases are checked, so the offers list must not be empty; a
     * subtitle that is blank or repeats the name becomes null.
     */
    val subtitleProvider: (Context) -> String? = { context ->
        // If there are more than one offers, we will display the pricing description
        // instead of the actual subtitle
        if (productConfig.offers.first().pricingPhases.size > 1) buildPricingDescription(context)
        else productConfig.subtitle?.takeIf { it.isNotBlank() && it != productConfig.name }
    }
    /**
     * Auto-renewable products get the subscribe wording and every other type gets the buy wording;
     * longTextResId below splits the same way.
     */
    private val shortTextResId =
        if (productConfig.type == ProductType.AUTO_RENEWABLE) R.string.subscribe else R.string.buy
    private val longTextResId =
        if (productConfig.type == ProductType.AUTO_RENEWABLE) R.string.subscribe_for else R.string.buy_for
    protected val longTextProvider: (Context) -> String = { context ->
        context.getString(longTextResId, phases.first().pricingPhases.first().price)
    }
    private val shortTextProvider: (Context) -> String = { context ->
        context.getString(shortTextResId)
    }
    private val fallbackTextProvider: (Context) -> String = { context ->
        buildPricingDescription(context)
    }

    open fun imageSource(): String? {
        return imageUrl
    }

    /**
     * Returns null when there is no image source, no stored asset, a failed lookup, or a value
     * that is not an ImageBitmap.
     */
    override fun loadImage(imageLoader: AssetRepository): ImageBitmap? {
        val imageUrl = imageSource() ?: return null
        return imageLoader.findAsset(imageUrl)?.result?.getOrNull() as? ImageBitmap
    }

    override fun identifier(): String {
        return productId
    }

    override fun toOverlayProduct(): OverlayProduct {
        val phase = displayedPhase()
        // Maps by declaration position, so reordering ProductType changes the overlay type; any
        // ordinal past 3 throws.
        val overlayType = when (productConfig.type.ordinal) {
            0 -> OverlayProduct.ProductType.CONSUMABLE
            1 -> OverlayProduct.ProductType.NON_CONSUMABLE
            2 -> OverlayProduct.ProductType.RENEWABLE
            3 -> OverlayProduct.ProductType.NON_RENEWABLE
            else -> throw NoWhenBranchMatchedException()
        }
        // Top-level price fields come from displayedPhase, and the phase list comes from the first
        // offer; micros are divided by 1e6, so 4990000 becomes 4.99.
        return OverlayProduct(
            productId,
            overlayType,
            productName,
            productConfig.subtitle,
            productConfig.description,
            productConfig.localizedTitle,
            phase.price,
            phase.priceMicros / 1e6,
            phase.currencyCode,
            phases.first().pricingPhases.map { offer ->
                OverlayProduct.Phase(
                    offer.price,
                    offer.priceMicros / 1e6,
                    offer.billingPeriod,
                    when {
                        // A finite recurring phase reports its cycle count, and a non-recurring
                        // phase with a period counts as one cycle; every other case leaves the
                        // count null.
                        offer.recurrenceMode == RecurrenceType.FINITE_RECURRING -> offer.billingCycleCount
                        offer.recurrenceMode == RecurrenceType.NON_RECURRING && offer.billingPeriod != null -> 1
                        else -> null
                    }
                )
            }
        )
    }

    override fun shortCtaText(): (Context) -> String {
        return shortTextProvider
    }

    override fun descriptionText(): (Context) -> String {
        return fallbackTextProvider
    }

    /**
     * Example: price "$4.99" with period "P3M" gives "$4.99/month", because singular short
     * formatting keeps only the unit word; non-renewable products and phases without a period show
     * the bare price.
     */
    override fun priceLabel(): String {
        val phase = displayedPhase()
        val price = phase.price
        return if (productConfig.type == ProductType.AUTO_RENEWABLE) {
            val period = phase.billingPeriod
            if (period != null) {
                val formatted = formatPeriod(period, full = false, singular = true)
                "$price/$formatted"
            } else {
                price
            }
        } else {
            price
        }
    }

    /**
     * With one phase, a zero-micros price is shown alone and a paid one as price/unit. With more
     * phases, the first two must have billing periods or !! throws. Two phases fill the two-offer
     * string, three or more fill the three-offer string, and phases after the second are never
     * read.
     */
    private fun buildPricingDescription(context: Context): String {
        val firstPhase = phases.first()
        val firstPeriod = firstPhase.pricingPhases.first()

        return if (firstPhase.pricingPhases.size == 1) {
            if (firstPeriod.billingPeriod != null) {
                val formatted = formatPeriod(firstPeriod.billingPeriod!!, full = false, singular = true)
                if (firstPeriod.priceMicros == 0L) {
                    firstPeriod.price
                } else {
                    "${firstPeriod.price}/$formatted"
                }
            } else {
                phases.first().pricingPhases.first().price
            }
        } else {
            // Example: a zero-micros "P1W" phase followed by "$9.99" at "P1M" gives the first
            // price alone, "1 week" as its full duration and "$9.99/month" as the second price.
            val secondPeriod = firstPhase.pricingPhases[1]
            val firstPeriodDuration =
                formatPeriod(firstPeriod.billingPeriod!!, full = false, singular = true)
            val secondPeriodDuration =
                formatPeriod(secondPeriod.billingPeriod!!, full = false, singular = true)

            val firstPrice = when {
                firstPeriod.priceMicros == 0L -> {
                    "${firstPeriod.price}"
                }

                else -> {
                    "${firstPeriod.price}/$firstPeriodDuration"
                }
            }

            val secondPrice = when {
                secondPeriod.priceMicros == 0L -> {
                    "${secondPeriod.price}"
                }

                else -> {
                    "${secondPeriod.price}/$secondPeriodDuration"
                }
            }

            val firstPeriodFormatted = formatPeriod(firstPeriod.billingPeriod!!, full = true)

            if (firstPhase.pricingPhases.size == 2) {
                context.getString(
                    R.string.two_offers_pricing_description,
                    firstPrice,
                    firstPeriodFormatted,
                    secondPrice
                )
            } else {
                val secondPeriodFormatted = formatPeriod(secondPeriod.billingPeriod!!, full = true)
                context.getString(
                    R.string.three_offers_pricing_description,
                    firstPrice,
                    firstPeriodFormatted,
                    secondPrice,
                    secondPeriodFormatted
                )
            }
        }
    }

    // Turns an ISO-8601 period such as "P3M" into "3 months"; `singular` always yields
    // "1 <unit>", and without `full` only the unit word is returned.
    private fun formatPeriod(
        period: String, full: Boolean, singular: Boolean = false
    ): String {
        return Regex("P(\\d+)([YMWD])").matchEntire(period)?.let { match ->
            val rawValue = match.groupValues[1]
            // Digits that overflow Int, such as "P99999999999D", return the input unchanged, as do
            // periods the regex rejects, like "P1Y2M" or "PT1H".
            val value = rawValue.toIntOrNull() ?: return period
            val periodLetter = match.groupValues[2]
            val periodText = when (periodLetter) {
                "Y" -> if (value != 1 && !singular) "${value} years" else "1 year"
                "M" -> if (value != 1 && !singular) "${value} months" else "1 month"
                "W" -> if (value != 1 && !singular) "${value} weeks" else "1 week"
                "D" -> if (value != 1 && !singular) "${value} days" else "1 day"
                else -> period
            }
            if (full) {
                periodText
            } else {
                val index = periodText.indexOf(' ')
                periodText.substring(index + 1)
            }
        } ?: period
    }

    /**
     * Auto-renewable products show the last phase, so an introductory phase followed by a regular
     * one displays the regular price; other types show the first phase.
     */
    fun displayedPhase(): ProductPhase {
        val phases = phases.first().pricingPhases

        return if (productConfig.type == ProductType.AUTO_RENEWABLE) {
            phases.last()
        } else {
            phases.first()
        }
    }
}
