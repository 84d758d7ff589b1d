package mess.android.ui

import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.MessageDto

// Удаляет по очереди все сообщения из doomed; ошибка одного удаления не прерывает остальные.
class DeleteDoomedMessages(
    private val doomed: List<MessageDto>,
    private val store: ChatStore,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Deletes run one after another in list order, and an empty list does nothing.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        doomed.forEach { m -> runCatching { store.delete(m) } }
    }
}
