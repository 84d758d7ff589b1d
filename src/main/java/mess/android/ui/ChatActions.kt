package mess.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.time.LocalDate
import mess.android.Session
import mess.client.ChatStore
import mess.client.PendingMessage
import mess.shared.FileDto
import mess.shared.MessageDto
import mess.ui.runPosition

/** Downloads are keyed by file id. */
typealias DownloadKey = String

// The chat row's callbacks, built from the action classes.
fun downloadAction(
    downloads: SnapshotStateMap<DownloadKey, DownloadState>, scope: CoroutineScope, context: Context, session: Session,
): (FileDto, Boolean) -> Unit = DownloadFile(downloads, scope, context, session)
fun openFileAction(context: Context): (Uri, FileDto) -> Unit = OpenFile(context)
fun startEditAction(editing: MutableState<MessageDto?>, row: Row): () -> Unit = EditMessage(row, editing)
fun deleteAction(scope: CoroutineScope, store: ChatStore, row: Row): () -> Unit = DeleteMessage(scope, store, row)
fun shareAction(scope: CoroutineScope, context: Context, store: ChatStore, row: Row): () -> Unit =
    SaveToFavorites(scope, context, store, row)
fun replyAction(replyTo: MutableState<MessageDto?>, row: Row, editing: MutableState<MessageDto?>): () -> Unit =
    StartReply(row, replyTo, editing)
fun forwardAction(forwarding: MutableState<List<MessageDto>>, row: Row): () -> Unit = ForwardMessage(row, forwarding)
fun copyAction(context: Context, row: Row): () -> Unit = CopyMessageText(row, context)
fun toggleSelectAction(selected: SnapshotStateList<Long>, row: Row): () -> Unit = ToggleSelection(selected, row)
fun jumpToAction(
    scope: CoroutineScope, listState: LazyListState, store: ChatStore, chatId: Long,
    currentRows: State<List<Row>>, highlighted: MutableState<Long?>,
): (Long) -> Unit = JumpToMessage(scope, listState, store, chatId, currentRows, highlighted)

fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("text", text))
}

/**
 * Scrolls to the message [id], loading older pages until it is in the history, and highlights it
 * for a moment.
 */
fun jumpTo(
    scope: CoroutineScope, listState: LazyListState, store: ChatStore, chatId: Long,
    currentRows: State<List<Row>>, highlighted: MutableState<Long?>, id: Long,
) {
    scope.launch {
        runCatching {
            while (true) {
                val loaded = store.messages.value[chatId] ?: break
                if (!loaded.hasOlder || loaded.items.any { it.id == id }) break
                store.loadOlder(chatId)
                if (store.messages.value[chatId]?.items?.size == loaded.items.size) break
            }
        }
        // The rows are rebuilt by the screen after the store changes, so wait for them.
        val index = withTimeoutOrNull(2_000L) {
            snapshotFlow { currentRows.value.indexOfFirst { it is MessageItem && it.message.id == id } }.first { it >= 0 }
        } ?: return@launch
        listState.animateScrollToItem(index)
        highlighted.value = id
        delay(1_500L)
        if (highlighted.value == id) highlighted.value = null
    }
}

/**
 * The history as rows, newest first (the list is reversed): each day opens with its separator,
 * and messages still being sent follow the sent ones.
 */
internal fun chatRows(messages: List<MessageDto>, pending: List<PendingMessage>): List<Row> {
    val sent = messages.mapTo(HashSet()) { it.clientMsgId }
    val days = HashSet<LocalDate>()
    val rows = ArrayList<Row>()
    fun add(row: Row) {
        if (days.add(row.day)) rows += DayRow(row.day)
        rows += row
    }
    messages.forEachIndexed { i, m -> add(MessageItem(m, runPosition(messages, i))) }
    pending.filter { it.clientMsgId !in sent }.forEach { add(PendingItem(it)) }
    return rows.asReversed()
}
