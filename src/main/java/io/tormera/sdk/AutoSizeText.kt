package io.tormera.sdk

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Fit text to the provided [Modifier]'s bounds if line of text is too long
 *
 * @param text is the text to be displayed.
 * @param fontSizeRange is the range of sizes (in scaling-independent pixels) to be considered to scale the text dynamically. Needs
 * to include [ResponsiveTextStyle.max] (maximum text size), [ResponsiveTextStyle.min] (minimum text size) and [ResponsiveTextStyle.step] (step size for granularity of scaling).
 * @param modifier the [Modifier] to be applied to this text.
 * @param color [Color] to apply to the text.
 * @param fontStyle the typeface variant to use when drawing the letters (e.g.,
 * italic).
 * @param fontWeight the typeface thickness to use when painting the text (e.g.,
 * [FontWeight.Bold]).
 * @param fontFamily the font family to be used when rendering the text.
 * @param letterSpacing the amount of space to add between each letter.
 * @param textDecoration the decorations to paint on the text (e.g., an underline).
 * @param textAlign the alignment of the text within the lines of the paragraph.
 * @param lineHeight line height in [TextUnit] unit, e.g. SP or EM. When specified, it is
 * reduced together with the font size.
 * @param overflow how visual overflow should be handled.
 * @param softWrap whether the text should break at soft line breaks.
 * @param maxLines An optional maximum number of lines for the text to span, wrapping if
 * necessary.
 * @param style style configuration for the text such as color, font, line height etc.
 */
@Composable
fun AutoSizeText(
    text: String,
    fontSizeRange: ResponsiveTextStyle,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current
) {
    val lhState: MutableState<Float> = remember { mutableStateOf(lineHeight.value) }
    val textSize = remember { mutableStateOf(fontSizeRange.max.value) }
    // Stays false while sizes are being tried, so intermediate sizes are never drawn. Once true,
    // later overflow no longer shrinks the text until the text changes.
    val canRepaint = remember { mutableStateOf(false) }
    val previousText = remember { mutableStateOf(text) }
    // A new text restarts the search from the maximum size and stays hidden until it is refitted.
    if (text != previousText.value) {
        previousText.value = text
        textSize.value = fontSizeRange.max.value
        lhState.value = lineHeight.value
        canRepaint.value = false
    }
    // The shrinking line height applies only when the caller set one in sp; an em height follows the
    // font size by itself, and it and the unspecified value pass through unchanged.
    val lineHeightSp = if (lineHeight.isSp) lhState.value.sp else lineHeight
    Text(
        text = text,
        modifier = modifier
            // draws the text only if the size has been calculated correctly
            .drawWithContent { if (canRepaint.value) drawContent() },
        color = color,
        fontSize = textSize.value.sp,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeightSp,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        onTextLayout = { textLayoutResult: TextLayoutResult ->
            if (textLayoutResult.didOverflowHeight && !canRepaint.value) {
                // decrease the size until it can fit in the layout
                val nextFontSize = textSize.value - fontSizeRange.step.value
                // Each size change triggers a new layout and another call here. With max 20, step
                // 2 and min 12, an overflowing text tries 20, 18, 16 and 14, then is clamped to 12
                // and drawn even if it still overflows.
                if (nextFontSize <= fontSizeRange.min.value) {
                    // if we reach the lower bound, stop shrinking
                    textSize.value = fontSizeRange.min.value
                    // the text can finally be drawn
                    canRepaint.value = true
                } else {
                    textSize.value = nextFontSize
                }
                // The line height is checked against the minimum font size, not a line height
                // bound. Once it cannot drop further it is held at min plus 2 sp, e.g. 14 sp for a
                // minimum of 12.
                if (lineHeight != TextUnit.Unspecified && lhState.value - fontSizeRange.step.value > fontSizeRange.min.value) {
                    lhState.value = (lhState.value - fontSizeRange.step.value)
                } else if (lineHeight != TextUnit.Unspecified) {
                    lhState.value = (fontSizeRange.min.value + 2)
                }
            } else {
                // the text is already fitting in the layout before the bottom is reached
                canRepaint.value = true
            }
        },
        style = style
    )
}
