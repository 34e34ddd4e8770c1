/*
 * Computes padding that keeps a view clear of display cutouts. enableCutoutMode must run on the
 * activity first: it installs an insets listener whose captureCutouts stores cutout rectangles in
 * shared state, which computePadding later reads. Until insets arrive, or when the mode stays off,
 * that list is empty and computePadding returns only the clamped default padding.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs

internal class CutoutLayout {
    companion object WindowFinder {

        /**
         * Unwraps ContextWrapper layers until an Activity is found; a chain that ends without one
         * gives null.
         */
        fun findWindow(context: Context): Window? {
            var currentContext = context
            while (currentContext !is Activity) {
                if (currentContext is ContextWrapper) {
                    currentContext = currentContext.baseContext
                } else {
                    return null
                }
            }
            return currentContext.window
        }
    }

    /**
     * Last cutout rectangles seen in window insets, in px, written only by captureCutouts.
     */
    private var cutouts: List<Rect> = listOf()

    /**
     * Keeps the previous list when the insets carry no cutout, and hands the insets back unchanged
     * to the listener.
     */
    private fun captureCutouts(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        insets.displayCutout?.boundingRects?.let {
            cutouts = it
        }
        return insets
    }

    /**
     * Strict bounds, so rectangles that only share an edge never count as overlapping.
     */
    private fun isBetween(value: Int, min: Int, max: Int): Boolean {
        return value > min && value < max
    }

    fun computePadding(context: Context, defaultPadding: Rect, viewPosition: Rect): Rect {
        val padding = Rect()
        // true when a corner of the view lies inside the cutout
        val viewCornerInCutout = { cutout: Rect, view: Rect ->
            isBetween(view.left, cutout.left, cutout.right) && isBetween(view.top, cutout.top, cutout.bottom) ||
                isBetween(view.left, cutout.left, cutout.right) && isBetween(view.bottom, cutout.top, cutout.bottom) ||
                isBetween(view.right, cutout.left, cutout.right) && isBetween(view.top, cutout.top, cutout.bottom) ||
                isBetween(view.right, cutout.left, cutout.right) && isBetween(view.bottom, cutout.top, cutout.bottom)
        }
        // true when a corner of the cutout lies inside the view
        val cutoutCornerInView = { cutout: Rect, view: Rect ->
            isBetween(cutout.left, view.left, view.right) && isBetween(cutout.top, view.top, view.bottom) ||
                isBetween(cutout.left, view.left, view.right) && isBetween(cutout.bottom, view.top, view.bottom) ||
                isBetween(cutout.right, view.left, view.right) && isBetween(cutout.top, view.top, view.bottom) ||
                isBetween(cutout.right, view.left, view.right) && isBetween(cutout.bottom, view.top, view.bottom)
        }
        val view = Rect(viewPosition)
        val (displayWidth, displayHeight) = DeviceInfo.getScreenSize(context)
        for (cutout in cutouts) {
            // Checking corners both ways catches a small cutout inside the view as well as a view
            // corner inside a cutout.
            if (!cutoutCornerInView(cutout, view) && !viewCornerInCutout(cutout, view)) continue

            // column and row (1..3) of the screen third that holds the cutout
            val column = when {
                cutout.left < displayWidth / 3 && cutout.right < displayWidth / 3 -> 1
                cutout.left > displayWidth * 2 / 3 && cutout.right > displayWidth * 2 / 3 -> 3
                else -> 2
            }
            val row = when {
                cutout.top < displayHeight / 3 && cutout.bottom < displayHeight / 3 -> 1
                cutout.top > displayHeight * 2 / 3 && cutout.bottom > displayHeight * 2 / 3 -> 3
                else -> 2
            }

            // Takes the first of eight values matching the cutout's column and row; 0 means no
            // match and leaves the padding as it was.
            val position = EnumSupport.values(8)
                .firstOrNull { CutoutPosition.column(it) == column && CutoutPosition.row(it) == row } ?: 0
            if (position != 0) {
                // The ordinal picks one side to pad, by the overlap in px. For example, cutout.right
                // 120 and view.left 40 give padding.left = 80 px; the default is added below, in dp.
                when (EnumSupport.ordinal(position)) {
                    0, 3, 5 -> padding.left = abs(cutout.right - view.left)
                    1 -> padding.top = abs(cutout.bottom - view.top)
                    2, 4, 7 -> padding.right = abs(cutout.left - view.right)
                    6 -> padding.bottom = abs(cutout.top - view.bottom)
                }
            }

            // Rebuilt from the original position plus the current padding, so later cutouts are
            // tested against the padded rect; a later cutout picking the same side overwrites the
            // earlier value.
            view.left = viewPosition.left + padding.left
            view.top = viewPosition.top + padding.top
            view.right = viewPosition.right + padding.right
            view.bottom = viewPosition.bottom + padding.bottom
        }
        // Each side is converted to dp, the default padding is added, and the sum is clamped
        // between 0 and the matching screen dimension in dp.
        return Rect(
            (DisplayUnits.pxToDp(padding.left) + defaultPadding.left).coerceIn(0, DisplayUnits.pxToDp(displayWidth)),
            (DisplayUnits.pxToDp(padding.top) + defaultPadding.top).coerceIn(0, DisplayUnits.pxToDp(displayHeight)),
            (DisplayUnits.pxToDp(padding.right) + defaultPadding.right).coerceIn(0, DisplayUnits.pxToDp(displayWidth)),
            (DisplayUnits.pxToDp(padding.bottom) + defaultPadding.bottom).coerceIn(0, DisplayUnits.pxToDp(displayHeight))
        )
    }

    fun enableCutoutMode(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Only extra values 3 or 1 enable the mode; a missing extra reads as -1 and returns
        // without touching the window.
        val adm = activity.intent.getIntExtra("pAOKCM", -1)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || adm !in listOf(3, 1))
            return
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { v: View, insets: WindowInsetsCompat ->
            captureCutouts(v, insets)
        }
        // Lets content draw into the cutout area, then asks for a new insets pass so the listener
        // fills the cutout list.
        findWindow(activity)?.attributes?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        ViewCompat.requestApplyInsets(activity.window.decorView)
    }
}
