/*
 * Starts a coroutine on scope that deletes the row's message through the store, so invoke returns
 * without waiting.
 */
package mess.android.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.shared.MessageDto

class DeleteMessage(
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val row: Row,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            val message: MessageDto = (row as MessageItem).message
            // Any failure is caught and dropped.
            runCatching { store.delete(message) }
        }
    }
}
