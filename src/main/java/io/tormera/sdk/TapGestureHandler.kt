/*
 * Turns taps and long presses on a pointer input area into AdAction callbacks that carry the touch
 * offset and the area's size. It also stores the time of every press start in the shared pressTime
 * state.
 */
package io.tormera.sdk

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class TapGestureHandler(
    private val onGesture: (AdAction, Offset, IntSize) -> Unit,
    private val pressTime: MutableState<Long>,
) {
    suspend fun handle(scope: PointerInputScope) {
        // With onDoubleTap null, taps are reported without waiting to see whether a second tap
        // follows.
        scope.detectTapGestures(
            onDoubleTap = null,
            onLongPress = { offset ->
                onGesture(AdAction.LONG_PRESS, offset, scope.size)
            },
            onPress = {
                pressTime.value = System.currentTimeMillis()
            },
            onTap = { offset ->
                onGesture(AdAction.TAP, offset, scope.size)
            },
        )
    }
}
