package io.tormera.sdk

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The range a text's size may take while it is fitted: from its size up to the largest, in steps.
 */
class ResponsiveTextStyle(
    textSize: TextUnit,
    maxTextSize: TextUnit,
    stepSize: TextUnit = 1.sp,
) {
    val min: TextUnit = textSize
    val max: TextUnit = maxTextSize
    val step: TextUnit = stepSize
}
