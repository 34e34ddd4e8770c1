/*
 * Draws a BoxLoaderView into 200 × 200 bitmaps under Robolectric's native graphics. The first
 * frame has yellow at 50,50 and blue at 150,150. After fifteen more draws, a later frame differs
 * from the first and shows yellow at 150,50.
 */
package com.telveza.ads.searchbox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoxLoaderViewTest {
    /**
     * Draws the view once into a fresh bitmap of the laid-out size, so pixel coordinates match
     * view coordinates.
     */
    private fun frame(view: View): Bitmap =
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun drawsAMovingYellowBoxOnBlue() {
        val view = BoxLoaderView(RuntimeEnvironment.getApplication())
        // The exact 200 × 200 measure specs and the layout call size the view before anything is
        // drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 200, 200)
        val first = frame(view)
        // In ARGB, 0xFFFFFF00 is opaque yellow and 0xFF0000FF is opaque blue; toInt keeps the bit
        // pattern, matching the Int that getPixel returns.
        assertTrue(first.getPixel(50, 50) == 0xFFFFFF00.toInt())
        assertTrue(first.getPixel(150, 150) == 0xFF0000FF.toInt())
        repeat(15) { frame(view) }
        val later = frame(view)
        assertFalse(first.sameAs(later))
        assertTrue(later.getPixel(150, 50) == 0xFFFFFF00.toInt())
    }
}
