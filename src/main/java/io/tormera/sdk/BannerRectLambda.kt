/*
 * Turns a Compose layout's position in the root and its size into an android.graphics.Rect.
 * CutoutLayout adjusts that rect against the fixed anchor rect, and the result goes to
 * onRectChanged.
 */
package io.tormera.sdk

import android.content.Context
import android.graphics.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

class BannerRectLambda(
    private val onRectChanged: (Rect) -> Unit,
    private val positionCalculator: CutoutLayout,
    private val context: Context,
    private val anchorRect: Rect
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val position = coordinates.positionInRoot()
        // toInt truncates, so position (10.7, 20.2) with size 100x50 gives Rect(10, 20, 110, 70).
        val rect = Rect(
            position.x.toInt(),
            position.y.toInt(),
            position.x.toInt() + coordinates.size.width,
            position.y.toInt() + coordinates.size.height
        )
        onRectChanged(positionCalculator.computeCutoutPadding(context, anchorRect, rect))
    }
}
