/*
 * Draws one row of a lazy chat list by handing the chat at the given index to ChatItem. The list,
 * current selection, coroutine scope, store and state holders are fixed at construction, so only
 * the index changes between calls. Typing and draft maps are passed on as State holders rather
 * than as copies of the maps.
 */
package mess.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.ChatDto

/** Item content for the chat list: renders the chat at the given index as a [ChatItem]. */
class ChatListItemContent(
    private val items: List<ChatDto>,
    private val selected: ChatDto?,
    private val coroutineScope: CoroutineScope,
    private val store: ChatStore,
    private val selectedIdState: MutableState<Long?>,
    private val onOpen: (ChatDto) -> Unit,
    private val typingState: State<Map<Long, Set<Long>>>,
    private val draftsState: State<Map<Long, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException before ChatItem runs.
        ChatItem(
            selected,
            coroutineScope,
            store,
            selectedIdState,
            onOpen,
            typingState,
            draftsState,
            items[index],
        )
    }
}
