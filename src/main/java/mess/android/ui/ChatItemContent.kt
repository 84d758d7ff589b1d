/*
 * Renders one row of the chat's lazy list, chosen by index: a day separator, a sent message with
 * its action callbacks, or a pending bubble. Each message callback comes from a factory wrapped in
 * remember, keyed on the values it captures, so it is rebuilt only when one of those keys changes.
 * Editing, reply target, forward list, selection and highlight are Compose state objects handed to
 * the factories, so all rows see the same values.
 */
package mess.android.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import mess.android.Session
import mess.client.ChatStore
import mess.client.dayLabel
import mess.shared.ChatDto
import mess.shared.MessageDto
import mess.ui.ServiceRow

/**
 * Implements the composable function type taking a LazyItemScope and an index, so an instance can
 * be passed directly as a lazy list's item content.
 */
internal class ChatItemContent(
    private val items: List<Row>,
    private val chat: ChatDto,
    private val store: ChatStore,
    private val maxBubble: Dp,
    private val downloads: SnapshotStateMap<DownloadKey, DownloadState>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val session: Session,
    private val editing: MutableState<MessageDto?>,
    private val replyTo: MutableState<MessageDto?>,
    private val forwarding: MutableState<List<MessageDto>>,
    private val selected: SnapshotStateList<Long>,
    private val currentRows: State<List<Row>>,
    private val chatId: Long,
    private val listState: LazyListState,
    private val highlighted: MutableState<Long?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and the row's runtime type alone picks which composable
        // is emitted.
        when (val row = items[index]) {
            is DayRow -> ServiceRow(dayLabel(row.day))
            is MessageItem -> MessageItemView(
                row = row,
                chat = chat,
                store = store,
                maxBubble = maxBubble,
                downloads = downloads,
                onDownload = remember(this.scope, context, session) {
                    // Inside invoke the parameter named scope shadows the property, so this.scope
                    // is needed to reach the class's CoroutineScope rather than the LazyItemScope.
                    downloadAction(downloads, this.scope, context, session)
                },
                onOpenFile = remember(context) { openFileAction(context) },
                onEdit = remember(editing, row) { startEditAction(editing, row) },
                onDelete = remember(this.scope, store, row) {
                    // Keyed on row, so a recomposed row with a different message gets a fresh
                    // delete callback.
                    deleteAction(this.scope, store, row)
                },
                onShare = remember(this.scope, store, row, context) {
                    shareAction(this.scope, context, store, row)
                },
                onReply = remember(replyTo, row, editing) { replyAction(replyTo, row, editing) },
                onForward = remember(forwarding, row) { forwardAction(forwarding, row) },
                onCopy = remember(context, row) { copyAction(context, row) },
                onToggleSelect = remember(selected, row) { toggleSelectAction(selected, row) },
                // null while no selection is active
                selected = if (selected.isEmpty()) null else row.message.id in selected,
                highlighted = highlighted.value == row.message.id,
                onJump = remember(
                    this.scope,
                    currentRows,
                    store,
                    chatId,
                    listState,
                    highlighted,
                ) {
                    // Keys include currentRows, listState and highlighted, so the jump action is
                    // rebuilt whenever the list or highlight holder it targets changes.
                    jumpToAction(
                        this.scope,
                        listState,
                        store,
                        chatId,
                        currentRows,
                        highlighted,
                    )
                },
            )
            is PendingItem -> PendingBubble(row.pending, store, maxBubble)
        }
    }
}
