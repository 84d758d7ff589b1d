package mess.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.ChatDto

/**
 * Контент одного item: отрисовывает ChatItem для чата по индексу.
 */
class ChatListItemContent(
    private val items: List<Any?>,
    private val selected: ChatDto?,
    private val coroutineScope: CoroutineScope,
    private val store: ChatStore,
    private val selectedId: MutableState<Long?>,
    private val onOpen: (Long?) -> Unit,
    private val typing: State<Map<Long, Long?>>,
    private val drafts: State<Map<Long, String?>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a ChatDto. Any other value, null included, throws
        // ClassCastException.
        val dto = items[index] as ChatDto
        // Only the chat differs per item. The other arguments are shared by all items.
        chatListChatItem(selected, coroutineScope, store, selectedId, onOpen, typing, drafts, dto)
    }
}
