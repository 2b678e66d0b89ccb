/*
 * Handles touch on a listing photo. A pinch zooms and pans the image within bounds, and a
 * one-finger horizontal swipe at normal scale turns the photo page. The handler writes scale,
 * offset and page back into caller-owned state. Each gesture runs until every finger lifts, and
 * swipePhotoPage then picks the page from the summed drag.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.max

internal class ListingPhotoGestureHandler(
    val widthPx: Float, val heightPx: Float, val car: Car,
    val scale: MutableState<Float>, val offset: MutableState<Offset>, val page: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                // A gesture that starts while zoomed counts as a transform, so it never pages; the
                // 1.01 margin absorbs float drift above 1.
                var transformed = scale.value > 1.01f
                var cancelled = false
                var dx = 0f; var dy = 0f
                do {
                    val event = awaitPointerEvent()
                    // Another handler took the gesture: stop without paging
                    if (event.changes.any { it.isConsumed }) { cancelled = true; break }
                    val pressed = event.changes.count { it.pressed }
                    val pan = event.calculatePan()
                    // Two fingers, or any drag while zoomed, pans and zooms; the scale is clamped
                    // to 1..4 and snaps back to 1 near it.
                    if (pressed > 1 || scale.value > 1.01f) {
                        val next = (scale.value * event.calculateZoom()).coerceIn(1f, 4f)
                        // The pan limit is half the overflow: at width 1000 and scale 2, x stays
                        // within ±500.
                        val maxX = widthPx * (next - 1f) / 2f
                        val maxY = heightPx * (next - 1f) / 2f
                        offset.value = if (next <= 1.01f) Offset.Zero else Offset((offset.value.x + pan.x).coerceIn(-maxX, maxX), (offset.value.y + pan.y).coerceIn(-maxY, maxY))
                        scale.value = if (next <= 1.01f) 1f else next
                        event.changes.forEach { if (it.position != it.previousPosition) it.consume() }
                        transformed = true
                    } else if (!transformed) {
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change != null) {
                            dx += change.position.x - change.previousPosition.x
                            dy += change.position.y - change.previousPosition.y
                            // The change is consumed only once the drag passes touch slop and is
                            // mostly horizontal, which leaves vertical drags to other handlers.
                            if (abs(dx) > viewConfiguration.touchSlop && abs(dx) > abs(dy)) change.consume()
                        }
                    }
                } while (event.changes.any { it.pressed })
                // The threshold is the larger of three touch slops and 14% of the width; a width
                // of 1000 needs at least 140 px.
                if (!cancelled && !transformed) page.intValue = swipePhotoPage(page.intValue, car.imagePaths.size, dx, dy, max(viewConfiguration.touchSlop * 3, widthPx * 0.14f))
            }
        
    }
}

/**
 * The page after a horizontal swipe longer than threshold and wider than tall; in the app's
 * right-to-left layout a drag to the right shows the next photo. Stays within 0 until count.
 */
internal fun swipePhotoPage(page: Int, count: Int, dx: Float, dy: Float, threshold: Float): Int {
    // With threshold 140, a drag of dx 200 and dy 50 turns the page, while dx 100, or dx 200 with
    // dy 250, keeps it.
    if (abs(dx) < threshold || abs(dx) <= abs(dy)) return page
    // max guards an empty photo list, where count - 1 would be -1 and coerceIn would throw.
    return (if (dx > 0) page + 1 else page - 1).coerceIn(0, max(count - 1, 0))
}
