/*
 * Finds the bounding box of non-background pixels inside a region of a bitmap. detectContentRect
 * copies the region's pixels once. It then scans from the top and bottom at the same time for the
 * outermost content rows. Next it scans from the left and right at the same time, but only across
 * the rows between those two. Each scan walks the coordinates from progressionsFor and asks the
 * PixelDetector about each pixel. The box is dropped when any side finds nothing or when it is
 * smaller than the Config threshold.
 */
package io.bidmachine.rendering.internal.meanbackground

import android.graphics.Bitmap
import android.graphics.Rect
import io.bidmachine.rendering.internal.dispatch.DispatcherProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class ContentRectFinder(
    coroutineContext: CoroutineContext,
    private val config: Config,
    private val detector: PixelDetector,
    private val pixelsExtractor: PixelsExtractor,
) {

    /**
     * Holds the settings for the minimum-size check; equality and hash code compare both fields by
     * value.
     */
    class Config(
        private val minContentDimensionPx: Int,
        private val samplingStrategy: SamplingStrategy,
    ) {

        /**
         * Passes the region's width and height, plus the configured minimum dimension, to the
         * sampling strategy; the result is the size threshold that detectContentRect applies to
         * the box it finds.
         */
        fun computeSampleSize(rect: Rect): Int =
            samplingStrategy.sampleSize(
                rect.width(),
                rect.height(),
                minContentDimensionPx
            )

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Config) return false

            if (minContentDimensionPx != other.minContentDimensionPx) return false
            if (samplingStrategy != other.samplingStrategy) return false

            return true
        }

        override fun hashCode(): Int {
            var result = minContentDimensionPx
            result = 31 * result + samplingStrategy.hashCode()
            return result
        }

        override fun toString(): String {
            return "Config(minContentDimensionPx=$minContentDimensionPx, samplingStrategy=$samplingStrategy)"
        }

    }

    enum class Orientation {
        Horizontal,
        Vertical
    }

    /**
     * The orientation tells findEdge which coordinate the outer loop walks: Left and Right step
     * through columns, so the outer value is x, while Top and Bottom step through rows, so it is
     * y.
     */
    enum class Side(
        val orientation: Orientation,
    ) {
        Left(Orientation.Horizontal),
        Top(Orientation.Vertical),
        Right(Orientation.Horizontal),
        Bottom(Orientation.Vertical),
    }

    /**
     * The provider's dispatcher is added last, so it replaces any dispatcher already in the
     * caller's context.
     */
    private val coroutineContext = coroutineContext + DispatcherProvider.getInstance().getDispatcher()

    suspend fun detectContentRect(
        bitmap: Bitmap,
        rect: Rect = Rect(0, 0, bitmap.width, bitmap.height)
    ): Rect? = withContext(coroutineContext) {
        // The pixels are stored row by row relative to rect, which is the layout that findEdge's
        // index (y - rect.top) * width + (x - rect.left) relies on.
        val pixels = pixelsExtractor.extractPixels(bitmap, rect)
        val hasAlpha = bitmap.hasAlpha()

        // awaitAll keeps the list order, so index 0 is the top row and index 1 is the bottom row.
        val verticalEnds =
            listOf(Side.Top, Side.Bottom)
                .map { side ->
                    async(this@ContentRectFinder.coroutineContext) {
                        findEdge(side, rect, pixels, hasAlpha)
                    }
                }
                .awaitAll()
                .filterNotNull()
        // filterNotNull drops a side that found no content, so fewer than two values means the
        // region is all background.
        if (verticalEnds.size != 2) {
            return@withContext null
        }

        val horizontalEnds =
            listOf(Side.Left, Side.Right)
                .map { side ->
                    async(this@ContentRectFinder.coroutineContext) {
                        // The column scans only look at rows verticalEnds[0]..verticalEnds[1],
                        // because the rows outside that range are already known to be background.
                        findEdge(side, rect, pixels, hasAlpha, verticalEnds[0]..verticalEnds[1])
                    }
                }
                .awaitAll()
                .filterNotNull()
        if (horizontalEnds.size != 2) {
            return@withContext null
        }

        val minContentDimensionPx = config.computeSampleSize(rect)
        // The edges are inclusive pixel coordinates, so right and bottom get + 1 to become Rect's
        // exclusive bounds: content in rows 10..39 and columns 20..79 gives Rect(20, 10, 80, 40),
        // which is 60 by 30.
        Rect(
            horizontalEnds[0],
            verticalEnds[0],
            horizontalEnds[1] + 1,
            verticalEnds[1] + 1
        ).run {
            // Both sides must reach the threshold from computeSampleSize; with a threshold of 40,
            // the 60 by 30 box above yields null.
            return@withContext if (width() >= minContentDimensionPx
                && height() >= minContentDimensionPx
            ) {
                this
            } else {
                null
            }
        }
    }

    /**
     * Returns the outer progression, walked from the given side inwards, and the inner one across
     * it; progression narrows the inner range only for Left and Right, and otherwise the full span
     * of rect is used.
     */
    private fun progressionsFor(
        side: Side,
        rect: Rect,
        progression: IntProgression?
    ): Pair<IntProgression, IntProgression> =
        when (side) {
            Side.Top -> (rect.top until rect.bottom) to (rect.left until rect.right)
            Side.Bottom -> (rect.bottom - 1 downTo rect.top) to (rect.left until rect.right)
            Side.Left -> rect.left until rect.right to (progression ?: rect.top until rect.bottom)
            Side.Right -> rect.right - 1 downTo rect.left to (progression ?: rect.top until rect.bottom)
        }

    // Scans lines from the given side inwards and returns the first line holding a content pixel.
    private fun findEdge(
        side: Side,
        rect: Rect,
        pixels: IntArray,
        hasAlpha: Boolean,
        progression: IntProgression? = null
    ): Int? {
        val (outerProgression, innerProgression) =
            progressionsFor(side, rect, progression)
        val rectWidth = rect.width()
        // The first outer line that holds a content pixel wins, and the value returned is an
        // absolute bitmap coordinate rather than one relative to rect.
        for (outer in outerProgression) {
            for (inner in innerProgression) {
                val x: Int
                val y: Int
                if (side.orientation == Orientation.Horizontal) {
                    x = outer
                    y = inner
                } else {
                    x = inner
                    y = outer
                }
                if (detector.isContentPixel(
                        pixels[(y - rect.top) * rectWidth + (x - rect.left)],
                        hasAlpha,
                    )
                ) {
                    return outer
                }
            }
        }
        // Null means every pixel in the scanned range was background.
        return null
    }

}
