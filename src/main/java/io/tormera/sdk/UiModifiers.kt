/*
 * Supplies Compose helpers that size text and padding from screen density and report taps, presses
 * and drags on a view. The px and dp conversions read the system display density, and
 * responsiveFontSize picks a size by isTablet, then divides out the user's font scale.
 * paddedOnPosition hands the view's bounds in its parent to a CutoutLayout each time layout places
 * it. onPointerPosition keeps the view size in remembered state so its gesture handlers can pass
 * it along with each AdAction.
 */
package io.tormera.sdk

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Divides by density and truncates toward zero, so 5 px at density 3.0 gives 1.66 and then 1 dp;
 * system resources are used, not a Context.
 */
fun pxToDp(px: Int): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (px / scale).toInt()
}

/**
 * Dividing by fontScale cancels the scaling Compose applies to sp, so 0.4 at font scale 2.0
 * becomes 0.2.sp and renders as 0.4 would at scale 1.0.
 */
@Composable
fun TextUnit.toFontSp(): TextUnit = (value / LocalDensity.current.fontScale).sp

@Composable
fun responsiveFontSize(): TextUnit {
    val ctx = LocalContext.current
    // Remembered with no keys, so the size is chosen once and is kept if the screen later changes.
    val textSize = remember { if (ctx.isTablet()) 0.3.sp else 0.4.sp }
    return textSize.toFontSp()
}

/**
 * The Rect's int fields are used directly as dp values, with no conversion from px.
 */
fun Modifier.withPadding(rect: Rect) = this.padding(
    rect.left.dp, rect.top.dp, rect.right.dp, rect.bottom.dp
)

internal fun Modifier.paddedOnPosition(
    defaultPadding: Rect,
    fullscreenUIManager: CutoutLayout,
    onPadding: (Rect) -> Unit
) = this.composed {

    val ctx = LocalContext.current
    // Runs on every layout position change, so onPadding may be called many times.
    this.onGloballyPositioned { layoutCoordinates ->
        val rect = layoutCoordinates.boundsInParent().toAndroidRect()

        // rect is in px, relative to the parent layout.
        val padding = fullscreenUIManager.computePadding(ctx, defaultPadding, rect)

        onPadding(padding)
    }
}

/**
 * Has the same name as Compose's clickable but shows no ripple or other indication; the remembered
 * interaction source stays the same across recompositions.
 */
fun Modifier.clickable(
    onClick: () -> Unit
) = this.composed {
    val interactionSource = remember { MutableInteractionSource() }
    this.clickable(
        interactionSource = interactionSource,
        indication = null
    ) {
        onClick()
    }
}

fun Modifier.onPointerPosition(onClick: (
    action: AdAction,
    position: Offset,
    componentSize: IntSize
) -> Unit) = composed {

    // Component size packed as width (high 32 bits) and height (low 32 bits)
    val packedSize = remember { mutableStateOf(0L) }
    val lastDragLength = remember { mutableStateOf(0f) }
    val lastOffset = remember { mutableStateOf(Offset.Zero) }

    // The keys are Unit, so the gesture blocks start once and read packedSize at event time;
    // 300x250 packs as (300 shl 32) or 250, ushr 32 gives back 300, and toInt() keeps the low 32
    // bits, 250.
    onSizeChanged { packedSize.value = (it.width.toLong() shl 32) or it.height.toLong() }.pointerInput(Unit) {
        // onPress reports OnPress at touch down, and a finished tap or long press then reports
        // Click as well.
        detectTapGestures(
            onTap = { offset ->
                onClick(
                    AdAction.Click, offset, IntSize(
                        (packedSize.value ushr 32).toInt(),
                        packedSize.value.toInt()
                    )
                )
            }, onPress = { offset ->
                onClick(
                    AdAction.OnPress, offset, IntSize(
                        (packedSize.value ushr 32).toInt(),
                        packedSize.value.toInt()
                    )
                )
            }, onLongPress = { offset ->
                onClick(
                    AdAction.Click, offset, IntSize(
                        (packedSize.value ushr 32).toInt(),
                        packedSize.value.toInt()
                    )
                )
            })
    }.pointerInput(Unit) {
        // Reports Click only when two consecutive drag steps both measure 8.0 px (within 0.0001);
        // lastDragLength holds the previous step's length.
        detectDragGestures(
            onDrag = { change, dragAmount ->
                val dragAccuracy = dragAmount.getDistance()
                val prevDragAccuracy = lastDragLength.value
                lastDragLength.value = dragAccuracy
                lastOffset.value = change.position

                if (abs(prevDragAccuracy - dragAccuracy) < 0.0001f && abs(dragAccuracy - 8.0f) < 0.0001f) {
                    // Steps of 8.0 then 8.0 report a Click, and 7.5 then 8.0 does not; each
                    // further 8.0 step in a row reports again.
                    onClick(
                        AdAction.Click, change.position, IntSize(
                            (packedSize.value ushr 32).toInt(),
                            packedSize.value.toInt()
                        )
                    )
                }
            })
    }
}

/**
 * Uses the shorter side in dp: 1600x2560 at density 2.0 gives 800, so true; 1080x1920 at 2.625
 * gives about 411, so false; exactly 600 is false.
 */
fun Context.isTablet(): Boolean {
    val size = this.resources.displayMetrics.run {
        val lowerSize = if (widthPixels > heightPixels) heightPixels else widthPixels
        lowerSize / density
    }
    return size > 600
}

/**
 * Truncates, so 10 dp at density 2.625 gives 26.25, which becomes 26 px.
 */
fun Int.dpToPx(): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (this * scale).toInt()
}

/**
 * The receiver is an orientation constant, such as the value of Configuration.orientation.
 */
val Int.isLandscape get(): Boolean = this == Configuration.ORIENTATION_LANDSCAPE
