/*
 * Fixed Compose colors, each built from red, green and blue components from 0 to 255 at full
 * opacity.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.Color

internal object TormeraPalette {
    val primaryColor =
        Color(1, 135, 95)
    val accentColor =
        Color(255, 209, 121)
    val surfaceColor =
        Color(28, 28, 30)
    val surfaceVariantColor =
        Color(44, 44, 46)
    val disabledColor =
        Color(189, 189, 189)
    /**
     * The hex literals are the same 0 to 255 components.
     */
    val lightTextColor =
        Color(0xF2, 0xF2, 0xF2)
}
