/*
 * Bundles the list state, store, chat id, current rows and highlight state, so a caller needs only
 * a message id to run jumpTo.
 */
package mess.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore

// Переход к сообщению с заданным id в списке чата.
class JumpToMessage(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val store: ChatStore,
    private val chatId: Long,
    private val currentRows: State<List<Row>>,
    private val highlighted: MutableState<Long?>,
) : (Long) -> Unit {
    /**
     * Passing currentRows as a State rather than its value lets jumpTo read the rows that are
     * current when it looks at them.
     */
    override operator fun invoke(id: Long) = jumpTo(
        scope,
        listState,
        store,
        chatId,
        currentRows,
        highlighted,
        id,
    )
}
