/*
 * Renders one history entry and one outgoing message the server has not confirmed yet.
 * MessageItemView turns a MessageItem into a MessageRow. It works out the tick state and whether
 * the viewer may delete other people's group messages. It wires tap, long press and a horizontal
 * swipe whose offset lives in a shared drag state, and keeps the per-message actions in a
 * DropdownMenu. A non-null selected means selection mode: taps and long presses then toggle
 * selection instead of opening the menu. PendingBubble draws a right-aligned bubble from a
 * PendingMessage and sends retry and discard straight to the ChatStore by clientMsgId.
 */
package mess.android.ui

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import mess.client.ChatStore
import mess.client.PendingMessage
import mess.client.humanSize
import mess.client.senderName
import mess.client.systemText
import mess.client.timeOf
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.FileDto
import mess.shared.MemberRole
import mess.shared.MessageKind
import mess.ui.FileIcon
import mess.ui.FileRow
import mess.ui.LocalTg
import mess.ui.MessageMeta
import mess.ui.MessageRow
import mess.ui.ReplyQuote
import mess.ui.ServiceRow
import mess.ui.Ticks
import mess.ui.hasPreview

/**
 * Used by both sent and pending bubbles, so text in both is laid out at the same size.
 */
private val messageText = TextStyle(fontSize = 16.sp)

/** One message of the history: its bubble, the swipe to reply and the long-press menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageItemView(
    row: MessageItem,
    chat: ChatDto,
    store: ChatStore,
    maxBubble: Dp,
    downloads: SnapshotStateMap<DownloadKey, DownloadState>,
    onDownload: (FileDto, Boolean) -> Unit,
    onOpenFile: (Uri, FileDto) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onCopy: () -> Unit,
    onToggleSelect: () -> Unit,
    selected: Boolean?,
    highlighted: Boolean,
    onJump: (Long) -> Unit,
) {
    val message = row.message
    val me = store.me
    // System messages render as a service line only, with no bubble, menu, swipe or ticks.
    if (message.kind == MessageKind.SYSTEM) {
        ServiceRow(systemText(message.text, chat, me.id))
        return
    }
    val mine = message.senderId == me.id
    // menu holds whether the long-press menu is open. drag holds the bubble's horizontal offset in
    // pixels; it is handed to MessageSwipeGesture and read by the bubble's offset modifier.
    val menu = remember { mutableStateOf(false) }
    val drag = remember { mutableFloatStateOf(0f) }
    // Swipe threshold in pixels for MessageSwipeGesture; at a density of 2.0, 64dp gives 128px.
    val threshold = with(LocalDensity.current) { 64.dp.toPx() }
    // Ticks appear only on my own messages outside the saved chat. A message counts as read when
    // its seq is at or below the highest seq others have read: with readByOthersSeq 42, seq 41
    // gives READ and seq 43 gives SENT. Other people's messages get null.
    val ticks = if (mine && chat.type != ChatType.SAVED) {
        if (message.seq <= chat.readByOthersSeq) Ticks.READ else Ticks.SENT
    } else null
    val manager = chat.type == ChatType.GROUP && chat.members.firstOrNull { it.id == me.id }?.role.let { it != null && it != MemberRole.MEMBER }
    Box {
        // A tap toggles selection only in selection mode. A long press toggles selection there and
        // opens the menu otherwise. pointerInput is keyed on selected and message, so the swipe
        // handler restarts when either changes.
        MessageRow(
            message = message,
            chat = chat,
            meId = me.id,
            run = row.run,
            time = timeOf(message.createdAt),
            ticks = ticks,
            senderName = senderName(message, chat),
            textStyle = messageText,
            maxBubbleWidth = maxBubble,
            bubbleModifier = Modifier.offset { IntOffset(drag.floatValue.roundToInt(), 0) },
            senderAvatar = {
                val sender = chat.members.firstOrNull { it.id == message.senderId }
                UserAvatar(senderName(message, chat), message.senderId ?: 0L, sender?.avatarThumbId, store, 32.dp)
            },
            attachments = {
                message.attachments.forEach { file ->
                    AttachmentCard(file, downloads[file.id], store, mine, onDownload, onOpenFile)
                }
            },
            quote = message.reply?.let { reply ->
                {
                    // A thumbnail is looked up only when the replied attachment has a preview;
                    // otherwise thumbnailBitmap gets a null id.
                    val thumb = reply.attachment?.takeIf { it.hasPreview }?.thumbnailId
                    // Tapping the quote asks the caller to jump to the replied message by its id.
                    ReplyQuote(reply, mine, thumbnailBitmap(store, thumb), onClick = { onJump(reply.id) })
                }
            },
            selection = selected,
            highlighted = highlighted,
            rowModifier = Modifier
                .combinedClickable(
                    onClick = { if (selected != null) onToggleSelect() },
                    onLongClick = { if (selected != null) onToggleSelect() else menu.value = true },
                )
                .pointerInput(selected, message, MessageSwipeGesture(selected, message, threshold, onReply, drag)),
        )
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            @Composable
            fun item(label: String, action: () -> Unit) {
                // Every entry closes the menu before running its action, so an action that opens
                // another screen leaves no menu behind.
                DropdownMenuItem(text = { Text(label) }, onClick = { menu.value = false; action() })
            }
            // A deleted message offers only selection.
            if (!message.deleted) {
                item("Ответить", onReply)
                if (mine) item("Изменить", onEdit)
                if (message.text.isNotBlank()) item("Копировать", onCopy)
                item("Переслать", onForward)
                item("В избранное", onShare)
                if (mine || manager) item("Удалить", onDelete)
            }
            item("Выбрать", onToggleSelect)
        }
    }
}

/** A message still being sent: upload progress, or retry and discard once it has failed. */
@Composable
internal fun PendingBubble(pending: PendingMessage, store: ChatStore, maxBubble: Dp) {
    val colors = LocalTg.current
    // Pending messages are always mine, so the bubble sits at the end edge in outgoing colours.
    Row(Modifier.fillMaxWidth().padding(top = 6.dp, end = 6.dp), horizontalArrangement = Arrangement.End) {
        Column(
            Modifier.widthIn(max = maxBubble)
                .background(colors.outgoingBubble, RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The pending quote is not clickable and gets no thumbnail.
            pending.reply?.let { ReplyQuote(it, true, null, onClick = {}) }
            // While sending, each file shows loading progress, starting at 0 while progress is
            // null. After a failure the icon changes, and tapping any file retries the whole
            // message.
            pending.files.forEach { file ->
                FileRow(
                    name = file.name,
                    details = humanSize(file.size),
                    outgoing = true,
                    icon = if (pending.failed) FileIcon.Download else FileIcon.Loading(pending.progress ?: 0f),
                    onClick = { if (pending.failed) store.retry(pending.clientMsgId) },
                )
            }
            if (pending.text.isNotBlank()) Text(pending.text, color = colors.text, style = messageText)
            // A failed message offers retry and discard; otherwise the meta line shows the SENDING
            // status with an empty time.
            if (pending.failed) {
                Text("Не отправлено", color = Color(0xFFE53935), style = TextStyle(fontSize = 13.sp))
                Row {
                    TextButton(onClick = { store.retry(pending.clientMsgId) }) { Text("Повторить") }
                    TextButton(onClick = { store.discard(pending.clientMsgId) }) { Text("Удалить") }
                }
            } else {
                Box(Modifier.align(Alignment.End)) {
                    MessageMeta(time = "", edited = false, status = Ticks.SENDING, metaColor = colors.outgoingMeta, readTickColor = colors.readTicks)
                }
            }
        }
    }
}
