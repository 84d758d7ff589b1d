/*
 * Saves the row's message to favorites in a coroutine on scope, then shows a short toast with the
 * outcome.
 */
package mess.android.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.shared.MessageDto

class SaveToFavorites(
    private val scope: CoroutineScope,
    private val context: Context,
    private val store: ChatStore,
    private val row: Row,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            val message: MessageDto = (row as MessageItem).message
            // runCatching turns any thrown error into a failed result instead of ending the
            // coroutine.
            val res = runCatching { store.saveToFavorites(message) }
            Toast.makeText(context, if (res.isSuccess) "Сохранено в Избранное" else "Не удалось сохранить", Toast.LENGTH_SHORT).show()
        }
    }
}
