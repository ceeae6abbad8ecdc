package com.rentania.upspm.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Touch + haptic handling for the A→Z letter rail.
 *
 * A press shows the letter under the finger as active and in the bubble. Once
 * the finger moves past touchSlop the gesture counts as dragging: pointer
 * changes are consumed and every letter the finger slides over is picked, with
 * a TextHandleMove haptic on each letter change. Lifting the finger always
 * clears the active letter and hides the bubble after 300 ms.
 */
internal suspend fun PointerInputScope.letterRailPointerInput(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    hide: MutableState<Job?>,
    at: State<(Float) -> Char>,
    fingerY: MutableFloatState,
    active: MutableState<Char?>,
    bubble: MutableState<Char?>,
    pick: State<(Char, Boolean) -> Unit>,
) = awaitEachGesture {
    // Also takes a down already consumed by another handler, so the rail still reacts.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A press within 300 ms of the last lift cancels the pending hide, keeping the bubble up.
    hide.value?.cancel()
    var current = at.value(down.position.y)
    fingerY.floatValue = down.position.y
    active.value = current
    bubble.value = current
    var dragging = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) break
            val y = change.position.y
            // Crossing touchSlop first picks the letter under the initial press. A press that
            // never moves past it never calls pick.
            if (!dragging && abs(y - down.position.y) > viewConfiguration.touchSlop) {
                pick.value(current, true)
                dragging = true
            }
            if (dragging) {
                // Consumed only once dragging, so movement inside the slop stays open to other
                // handlers.
                change.consume()
                fingerY.floatValue = y
                val letter = at.value(y)
                if (letter != current) {
                    current = letter
                    active.value = letter
                    bubble.value = letter
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    pick.value(letter, true)
                }
            }
        }
    } finally {
        // Runs on lift, on losing the pointer, and on cancellation.
        active.value = null
        hide.value = scope.launch { delay(300); bubble.value = null }
    }
}
