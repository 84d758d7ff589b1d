/*
 * Drives a left-swipe offset in the shared drag state: each drag step adds its delta and clamps
 * the result, so with threshold 100 the offset stays between -140 and 0. On drag end, an offset of
 * -100 or less calls onReply. Both end and cancel reset the offset to 0.
 */
package mess.android.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import mess.shared.MessageDto

/** Swipe left on a message to reply; releasing past the threshold calls onReply. */
internal class MessageSwipeGesture(private val selection: Boolean?, private val message: MessageDto, private val threshold: Float, private val onReply: () -> Unit, private val drag: androidx.compose.runtime.MutableState<Float>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // No detector runs while selection is non-null or the message is deleted.
        if (selection == null && !message.deleted) {
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (drag.value <= -threshold) { onReply() }
                    drag.value = 0f
                },
                onDragCancel = { drag.value = 0f },
            ) { change, delta ->
                drag.value = (drag.value + delta).coerceIn(-threshold * 1.4f, 0f)
                // Consuming the change keeps other pointer handlers from also acting on this drag.
                change.consume()
            }
        }
    }
}
