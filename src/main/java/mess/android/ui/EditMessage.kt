/*
 * Puts the row's message into editing state, which marks it as the message being edited.
 */
package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.shared.MessageDto

class EditMessage(
    private val row: Row,
    private val editing: MutableState<MessageDto?>,
) : () -> Unit {
    override operator fun invoke() {
        editing.value = (row as MessageItem).message
    }
}
