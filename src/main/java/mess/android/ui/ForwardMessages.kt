/*
 * Forwards messages to a target chat, then shows a short toast reporting success or failure.
 */
package mess.android.ui

import android.content.Context
import android.widget.Toast
import mess.client.ChatStore
import mess.shared.MessageDto

suspend fun forwardMessages(
    context: Context,
    store: ChatStore,
    messages: List<MessageDto>,
    target: Long,
) {
    // Any exception from the store becomes a failed result here instead of propagating.
    val result = runCatching { store.forward(messages, target) }
    Toast.makeText(
        context,
        if (result.isSuccess) "Переслано" else "Не удалось переслать",
        Toast.LENGTH_SHORT,
    ).show()
}
