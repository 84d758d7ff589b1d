/*
 * Keeps one chat's shared messages of a single kind as Compose state, and grows the list page by
 * page, with each request starting after the seq of the last loaded message.
 */
package mess.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import mess.client.MessApi
import mess.client.describe
import mess.shared.MessageDto
import mess.shared.SharedKind

/** Состояние одной вкладки (медиа/файлы/ссылки) — страничная пагинация по чату+виду. */
class SharedTab(private val api: MessApi, private val chatId: Long, val kind: SharedKind) {
    var items by mutableStateOf(emptyList<MessageDto>())
        private set
    var hasMore by mutableStateOf(true)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** Подгружает следующую страницу, начиная после последнего загруженного сообщения. */
    suspend fun loadMore() {
        if (loading || !hasMore) return
        loading = true
        error = null
        try {
            val page = api.shared(chatId, kind, items.lastOrNull()?.seq)
            items = items + page.messages
            // An empty page also stops paging, even if the server reports more.
            hasMore = page.hasMore && page.messages.isNotEmpty()
        } catch (e: Exception) {
            // A failure keeps the loaded items and hasMore, so calling loadMore again retries the
            // same page.
            error = describe(e)
        } finally {
            loading = false
        }
    }
}
