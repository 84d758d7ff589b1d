/*
 * Replaces the forwarding state with a one-element list holding only the row's message, dropping
 * any earlier picks.
 */
package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.shared.MessageDto

class ForwardMessage(
    private val row: Row,
    private val forwarding: MutableState<List<MessageDto>>,
) : () -> Unit {
    override operator fun invoke() {
        forwarding.value = listOf((row as MessageItem).message)
    }
}
