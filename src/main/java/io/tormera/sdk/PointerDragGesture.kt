/*
 * Reduces one drag gesture to a single AdAction (SWIPE, LONG_PRESS or TAP), reported with the
 * pointer's final offset and the input area's size. Progress lives in caller-owned MutableStates:
 * it is reset in onDragStart, accumulated in onDrag and read once in onDragEnd. detect must be
 * called from a pointer input scope.
 */
package io.tormera.sdk

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.hypot

internal class PointerDragGesture(
    private val totalDistance: MutableState<Float>,
    private val dragOffset: MutableState<Offset>,
    private val lastTapTime: MutableState<Long>,
    private val onGesture: (AdAction, Offset, IntSize) -> Unit,
) {
    suspend fun detect(scope: PointerInputScope) {
        scope.detectDragGestures(
            onDragStart = { offset ->
                totalDistance.value = 0f
                dragOffset.value = offset
                lastTapTime.value = System.currentTimeMillis()
            },
            onDragEnd = {
                // Classify by travelled distance first, then by how long the pointer was held
                val tapDuration = System.currentTimeMillis() - lastTapTime.value
                when {
                    // Distance is the summed path length, not net displacement, so a
                    // back-and-forth drag of 60 px each way (120 in total) still counts as a
                    // swipe, however long it was held.
                    totalDistance.value > 100f -> onGesture(
                        AdAction.SWIPE,
                        dragOffset.value,
                        scope.size,
                    )
                    // Below the distance threshold, hold time decides: 50 px over 350 ms gives
                    // LONG_PRESS, while 50 px over 150 ms gives TAP.
                    tapDuration > 200 -> onGesture(
                        AdAction.LONG_PRESS,
                        dragOffset.value,
                        scope.size,
                    )
                    else -> onGesture(
                        AdAction.TAP,
                        dragOffset.value,
                        scope.size,
                    )
                }
            },
            onDrag = { change, dragAmount ->
                totalDistance.value += hypot(dragAmount.x, dragAmount.y)
                dragOffset.value = androidx.compose.ui.geometry.Offset(
                    dragOffset.value.x + dragAmount.x,
                    dragOffset.value.y + dragAmount.y,
                )
            },
        )
    }
}
