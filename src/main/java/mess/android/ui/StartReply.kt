/*
 * Each call writes two Compose states: replyTo is set first, then editing is cleared.
 */
package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.shared.MessageDto

// Начинает ответ на сообщение и сбрасывает редактирование.
class StartReply(
    private val row: Row,
    private val replyTo: MutableState<MessageDto?>,
    private val editing: MutableState<MessageDto?>,
) : () -> Unit {
    override operator fun invoke() {
        replyTo.value = (row as MessageItem).message
        // Clearing editing leaves only the reply active after this call.
        editing.value = null
    }
}
