package io.tormera.sdk

/**
 * Pixel and dp conversions at the system display density.
 */
internal object DisplayUnits {
    fun pxToDp(px: Int): Int = io.tormera.sdk.pxToDp(px)

    fun dpToPx(dp: Int): Int = dp.dpToPx()
}
