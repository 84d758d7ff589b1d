package mess.android.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import mess.android.MessApplication
import mess.android.Session
import mess.android.UriUploadSource
import mess.client.ChatStore
import mess.client.dayLabel
import mess.client.describe
import mess.client.displayTitle
import mess.client.lastSeenText
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MessageDto
import mess.shared.UserDto
import mess.ui.FloatingDate
import mess.ui.LocalTg
import mess.ui.ReplyBar
import mess.ui.ScrollDownButton
import mess.ui.TgIcon
import mess.ui.TgIcons
import mess.ui.chatRowData

/** A chat: its history, the composer, the message actions and the forward dialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    application: MessApplication,
    session: Session,
    chatId: Long,
    onBack: () -> Unit,
    onTitleClick: () -> Unit,
) {
    val store = session.store
    val colors = LocalTg.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chats by store.chats.collectAsState()
    val messages by store.messages.collectAsState()
    val pending by store.pending.collectAsState()
    val typing by store.typing.collectAsState()
    val chat = chats.firstOrNull { it.id == chatId }
    val loaded = messages[chatId]?.items.orEmpty()
    val rows = remember(loaded, pending, chatId) { chatRows(loaded, pending.filter { it.chatId == chatId }) }
    val currentRows = rememberUpdatedState(rows)
    val listState = remember(chatId) { LazyListState() }
    val downloads = remember { mutableStateMapOf<DownloadKey, DownloadState>() }
    val editing = remember(chatId) { mutableStateOf<MessageDto?>(null) }
    val replyTo = remember(chatId) { mutableStateOf<MessageDto?>(null) }
    val forwarding = remember(chatId) { mutableStateOf<List<MessageDto>>(emptyList()) }
    val selected = remember(chatId) { mutableStateListOf<Long>() }
    val highlighted = remember(chatId) { mutableStateOf<Long?>(null) }
    val atBottom by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    // A list that showed its newest row goes on to a row that comes in below it (by itself the list
    // keeps its old first row in view): atBottom is read before the list measures the new rows, and
    // the scroll waits for the next frame, when it has.
    val wasAtBottom = atBottom
    LaunchedEffect(rows.firstOrNull()?.key) { if (wasAtBottom) { withFrameNanos {}; listState.scrollToItem(0) } }

    LaunchedEffect(chatId) { runCatching { store.open(chatId) } }
    DisposableEffect(chatId) {
        application.visibleChatId = chatId
        VisibleChatReset(application, chatId)
    }
    // Read up to the newest message whenever it shows at the bottom.
    LaunchedEffect(chatId, chat != null, loaded.lastOrNull()?.seq, atBottom) {
        if (atBottom) store.markRead(chatId)
    }
    // Older pages load when the top of the history comes near, once for each length of it.
    LaunchedEffect(chatId, listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            if (last >= info.totalItemsCount - 5) info.totalItemsCount else -1
        }.filter { it >= 0 }.distinctUntilChanged().collect { runCatching { store.loadOlder(chatId) } }
    }
    BackHandler(enabled = selected.isNotEmpty()) { selected.clear() }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            runCatching { uris.map { UriUploadSource(context, it) } }
                .onSuccess { files ->
                    store.send(chatId, "", files, replyTo.value)
                    replyTo.value = null
                    scope.launch { scrollToTop(listState) }
                }
                .onFailure { Toast.makeText(context, it.describe(), Toast.LENGTH_SHORT).show() }
        }
    }

    WhiteStatusBarIcons()
    Scaffold(
        containerColor = colors.panel,
        topBar = {
            ChatTopBar(chat, store, typing[chatId].orEmpty(), loaded, selected, forwarding, scope, onBack, onTitleClick)
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding().background(colors.chatBackground)) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val maxBubble = maxWidth * 0.8f
                if (chat != null) {
                    LazyColumn(
                        Modifier.fillMaxSize().testTag("messages"),
                        state = listState,
                        reverseLayout = true,
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
                    ) {
                        val content = ChatItemContent(
                            rows, chat, store, maxBubble, downloads, scope, context, session, editing, replyTo,
                            forwarding, selected, currentRows, chatId, listState, highlighted,
                        )
                        // Called directly: a class of a composable function type is no lambda the
                        // list can invoke itself.
                        items(
                            count = rows.size,
                            key = ItemKeyAt({ it.key }, rows),
                            contentType = ItemContentTypeAt({ it::class }, rows),
                        ) { index -> content(this, index) }
                    }
                }
                // The list is reversed, so its last visible row is the topmost one.
                val topDay by remember(listState) {
                    derivedStateOf {
                        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                            ?.let { currentRows.value.getOrNull(it)?.day }?.let(::dayLabel)
                    }
                }
                FloatingDate(topDay, listState.isScrollInProgress, Modifier.align(Alignment.TopCenter).padding(top = 8.dp))
                if (!atBottom) {
                    val lastRead = chat?.lastReadSeq ?: 0L
                    ScrollDownButton(
                        unread = loaded.count { it.seq > lastRead && it.senderId != store.me.id },
                        onClick = { scope.launch { scrollToTop(listState) } },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    )
                }
            }
            Composer(store, chatId, editing, replyTo, scope, onAttach = { picker.launch("*/*") }) {
                scope.launch { scrollToTop(listState) }
            }
        }
    }

    if (forwarding.value.isNotEmpty()) {
        ForwardDialog(chats, store, onDismiss = { forwarding.value = emptyList() }) { target ->
            val picked = forwarding.value
            forwarding.value = emptyList()
            scope.launch { forwardMessages(context, store, picked, target) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatTopBar(
    chat: ChatDto?,
    store: ChatStore,
    typingIds: Set<Long>,
    loaded: List<MessageDto>,
    selected: MutableList<Long>,
    forwarding: MutableState<List<MessageDto>>,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onTitleClick: () -> Unit,
) {
    val colors = LocalTg.current
    val selecting = selected.isNotEmpty()
    TopAppBar(
        title = {
            if (selecting) {
                Text("Выбрано ${selected.size}")
            } else if (chat != null) {
                Row(Modifier.clickable(onClick = onTitleClick), verticalAlignment = Alignment.CenterVertically) {
                    ChatAvatar(chat, store, 40.dp)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(
                            displayTitle(chat, store.me), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                        )
                        chatStatus(chat, store.me, typingIds)?.let {
                            Text(it, color = colors.appBarSubtext, maxLines = 1, style = TextStyle(fontSize = 13.sp))
                        }
                    }
                }
            }
        },
        navigationIcon = {
            if (selecting) {
                IconButton(onClick = { selected.clear() }) {
                    TgIcon(TgIcons.close, colors.appBarText, 24.dp, contentDescription = "Отменить")
                }
            } else {
                IconButton(onClick = onBack) { TgIcon(TgIcons.back, colors.appBarText, 24.dp, contentDescription = "Назад") }
            }
        },
        actions = {
            if (selecting) {
                val picked = loaded.filter { it.id in selected && !it.deleted }
                TextButton(onClick = { forwarding.value = picked; selected.clear() }) {
                    Text("Переслать", color = colors.appBarText)
                }
                IconButton(onClick = { selected.clear(); scope.launch(block = DeleteDoomedMessages(picked, store)) }) {
                    TgIcon(TgIcons.delete, colors.appBarText, 24.dp, contentDescription = "Удалить")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = colors.appBar,
            titleContentColor = colors.appBarText,
            navigationIconContentColor = colors.appBarText,
            actionIconContentColor = colors.appBarText,
        ),
    )
}

/** Who is typing, else the peer's presence or the group's size. */
private fun chatStatus(chat: ChatDto, me: UserDto, typingIds: Set<Long>): String? =
    chatRowData(chat, me, typingIds - me.id, null).typing ?: when (chat.type) {
        ChatType.DIRECT -> chat.members.firstOrNull { it.id != me.id }?.let { lastSeenText(it.online, it.lastSeenAt) }
        ChatType.GROUP -> chat.members.size.let { n ->
            n.toString() + when {
                n % 10 == 1 && n % 100 != 11 -> " участник"
                n % 10 in 2..4 && n % 100 !in 12..14 -> " участника"
                else -> " участников"
            }
        }
        ChatType.SAVED -> null
    }

/** Text field with the reply or edit bar above it; the draft is kept per chat. */
@Composable
private fun Composer(
    store: ChatStore,
    chatId: Long,
    editing: MutableState<MessageDto?>,
    replyTo: MutableState<MessageDto?>,
    scope: CoroutineScope,
    onAttach: () -> Unit,
    onSent: () -> Unit,
) {
    val colors = LocalTg.current
    val context = LocalContext.current
    var text by remember(chatId) { mutableStateOf(store.drafts.value[chatId].orEmpty()) }
    val typing = remember(chatId) { TypingSender(store, chatId) }
    val edit = editing.value
    LaunchedEffect(edit) { if (edit != null) text = edit.text }
    fun closeEdit() {
        editing.value = null
        text = store.drafts.value[chatId].orEmpty()
    }
    fun send() {
        if (edit != null) {
            val changed = text
            closeEdit()
            scope.launch {
                runCatching { store.edit(edit, changed) }
                    .onFailure { Toast.makeText(context, it.describe(), Toast.LENGTH_SHORT).show() }
            }
        } else if (text.isNotBlank()) {
            store.send(chatId, text, replyTo = replyTo.value)
            replyTo.value = null
            text = ""
            store.setDraft(chatId, "")
            onSent()
        }
    }
    Column(Modifier.background(colors.panel)) {
        val reply = replyTo.value
        if (edit != null) {
            ReplyBar(store.quoteOf(edit), onClose = ::closeEdit, title = "Редактирование", icon = TgIcons.edit)
        } else if (reply != null) {
            ReplyBar(store.quoteOf(reply), onClose = { replyTo.value = null })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (edit == null) {
                IconButton(onClick = onAttach) {
                    TgIcon(TgIcons.plus, colors.secondaryText, 24.dp, contentDescription = "Прикрепить")
                }
            }
            TextField(
                value = text,
                onValueChange = {
                    text = it
                    if (editing.value == null) {
                        store.setDraft(chatId, it)
                        if (it.isNotBlank()) scope.launch { typing.send() }
                    }
                },
                modifier = Modifier.weight(1f).testTag("composer"),
                placeholder = { Text("Сообщение") },
                maxLines = 6,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedTextColor = colors.panelText,
                    unfocusedTextColor = colors.panelText,
                ),
            )
            IconButton(
                onClick = ::send,
                enabled = text.isNotBlank() || edit?.attachments?.isNotEmpty() == true,
            ) {
                TgIcon(
                    if (edit != null) TgIcons.check else TgIcons.play, colors.accent, 26.dp,
                    contentDescription = if (edit != null) "Сохранить" else "Отправить",
                )
            }
        }
    }
}

/** Picks the chat to forward to. */
@Composable
private fun ForwardDialog(chats: List<ChatDto>, store: ChatStore, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val colors = LocalTg.current
    val content = ForwardDialogItemContent(chats, onPick, store, colors)
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = colors.panel) {
            Column(Modifier.padding(vertical = 12.dp)) {
                Text(
                    "Переслать в…", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = colors.panelText,
                    style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                )
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(count = chats.size, contentType = ForwardDialogItemContentTypes(ForwardDialogNoContentType, chats)) { i ->
                        with(content) { Content(i) }
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End).padding(end = 8.dp)) {
                    Text("Отмена")
                }
            }
        }
    }
}
