package mess.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import mess.android.MessApplication
import mess.client.ChatStore
import mess.client.Updater
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.ui.localTg

private fun pushRoute(stack: SnapshotStateList<Route>, route: Route) = stack.add(route)
/**
 * On an empty stack lastIndex is -1 and removeAt throws, so callers must pop only while a route is
 * left.
 */
private fun popRoute(stack: SnapshotStateList<Route>): Route = stack.removeAt(stack.lastIndex)

/** Открыть чат по [id], оставив в стеке только список чатов. */
private fun openChat(stack: SnapshotStateList<Route>, id: Long) {
    // Everything except Route.Chats entries is dropped, so the stack becomes [Chats…, Chat(id)].
    // If there was no Chats entry, the chat ends up as the only route.
    stack.removeAll { it !is Route.Chats }
    pushRoute(stack, Route.Chat(id))
}

/**
 * Main chat list screen: drawer, search, archive mode, swipe and long-press actions on chats.
 */
@Composable
private fun ChatListScreen(
    app: MessApplication,
    updater: Updater,
    store: ChatStore,
    onOpen: (Long) -> Unit,
    onContacts: () -> Unit,
    onNewGroup: () -> Unit,
    onMyProfile: () -> Unit,
    onLogout: () -> Unit,
) {
    val colors = localTg.current
    val list by store.chats.collectAsState()
    val connection by store.connection.collectAsState()
    val typing by store.typing.collectAsState()
    val draftRevision by store.drafts.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var search by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var showArchived by remember { mutableStateOf(false) }
    // Чат, для которого открыто нижнее «действия» меню (долгим нажатием).
    var actionsChat by remember { mutableStateOf<Long?>(null) }
    val archived = list.filter { it.archived }
    // The archive claims Back only while it holds chats. With showArchived set and an empty
    // archive, Back is not intercepted here.
    val inArchive = showArchived && archived.isNotEmpty()
    // The chat is looked up again in the current list on every recomposition. If it disappears
    // from the list, the sheet closes by itself, and the pin, mute and archive labels always show
    // fresh values.
    val selectedAction = actionsChat?.let { id -> list.firstOrNull { it.id == id } }
    val handlesBack = selectedAction != null || search || inArchive || drawerState.isOpen

    // Закрывает меню действий и выполняет операцию, игнорируя её ошибку.
    fun act(block: suspend () -> Unit) {
        actionsChat = null
        scope.launch { runCatching { block() } }
    }

    // Each press closes exactly one layer, in this priority: drawer, action sheet, search,
    // archive. When handlesBack is false, the press goes to the next handler outside this screen.
    BackHandler(handlesBack) {
        // close() is a suspending animation, so it runs in a coroutine.
        if (drawerState.isOpen) scope.launch { drawerState.close() }
        else if (selectedAction != null) actionsChat = null
        else if (search) { search = false; query = "" }
        else showArchived = false
    }
    WhiteStatusBarIcons()

    ModalNavigationDrawer(
        drawerContent = {
            DrawerMenu(
                store,
                onOpenSaved = {
                    list.firstOrNull { it.type == ChatType.SAVED }?.let { onOpen(it.id) }
                },
                onMyProfile = onMyProfile,
                onContacts = onContacts,
                onNewGroup = onNewGroup,
                onLogout = onLogout,
                onClose = { scope.launch { drawerState.close() } },
            )
        },
        drawerState = drawerState,
    ) {
        // Only chats whose archived flag matches the current mode are kept. A blank query keeps
        // all of them. Otherwise the title or the last-message preview must contain the query,
        // ignoring case, and a null title counts as empty.
        val filtered = list.filter {
            if (it.archived != showArchived) return@filter false
            if (query.isBlank()) true
            else (it.title ?: "").contains(query, true) ||
                (it.lastMessage?.plainPreview().orEmpty()).contains(query, true)
        }
        // The archive entry row appears only in the main list, and only when at least one chat is
        // archived.
        val hasArchive = !showArchived && archived.isNotEmpty()

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                TopBar(
                    title = if (showArchived) "Архив" else "Сообщения",
                    actions = {
                        if (showArchived) {
                            IconButton({ showArchived = false }) { BackIcon() }
                        } else {
                            IconButton({ search = !search }) { SearchIcon() }
                            IconButton({ scope.launch { drawerState.open() } }) { MenuIcon() }
                        }
                    },
                )
                if (search) {
                    Field(query, { query = it }, Modifier.fillMaxWidth().padding(8.dp), placeholder = "Поиск")
                }
                // The banner is shown only while not connected; its Connected branch exists
                // because the when must be exhaustive.
                if (connection != ConnectionState.Connected) ConnectionBanner(connection)
                // One scroll state is shared by the main list and the archive list, so switching
                // modes keeps the scroll offset. Plain remember does not keep it across a
                // configuration change.
                val chatListListState = remember { LazyListState() }
                LazyColumn(
                    state = chatListListState,
                    contentPadding = PaddingValues(vertical = 4.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    if (hasArchive) {
                        item("archive") {
                            ArchiveRow(
                                archived,
                                hiddenCount = store.archiveCount(list),
                                onClick = { showArchived = true },
                            )
                        }
                    }
                    // Chat ids serve as LazyColumn keys, which must be unique; a duplicate id in
                    // the list makes LazyColumn throw. The String key "archive" cannot collide
                    // with these Long keys.
                    items(filtered, key = { it.id }) { chat ->
                        val swipe = rememberSwipeChatRowState()
                        SwipeToActionsRow(
                            state = swipe,
                            rowKey = chat.id,
                            onTap = { if (swipe.settled == ChatRowSettled.Closed) onOpen(chat.id) },
                            onLongPress = { actionsChat = chat.id },
                            actions = {
                                ChatSwipeActionButtons(
                                    chat = chat,
                                    onPin = {
                                        swipe.clearTo()
                                        app.scope.launch { updater.runCatching { setPin(chat.id, !chat.pinned) } }
                                    },
                                    onAddFolder = {
                                        swipe.clearTo()
                                        app.scope.launch { updater.runCatching { setChatFolderMembership(chat.id, "", true) } }
                                    },
                                    onMute = {
                                        swipe.clearTo()
                                        app.scope.launch { updater.runCatching { setMuted(chat.id, !chat.muted) } }
                                    },
                                    onDelete = {
                                        swipe.clearTo()
                                        app.scope.launch { updater.runCatching { deleteChat(chat.id) } }
                                    },
                                )
                            },
                        ) {
                            ChatRow(
                                chat = chat,
                                meId = store.me?.id ?: 0L,
                                store = store,
                                active = store.activeChatId == chat.id,
                                typing = store.typingInChat(typing, chat.id),
                                draftText = store.chatDraftText(chat.id, draftRevision),
                            )
                        }
                    }
                }
                FloatingActionButton(
                    onClick = onContacts,
                    modifier = Modifier.align(Alignment.End).padding(16.dp).size(48.dp),
                    shape = CircleShape,
                    containerColor = colors.accent,
                    contentColor = colors.onAccent,
                ) { Text("✏", fontSize = 18.sp) }
            }

            // Drawn after the Column inside the same Box, the sheet overlays the list and the
            // button.
            if (selectedAction != null) {
                ChatActionSheet(
                    chat = selectedAction,
                    onDismiss = { actionsChat = null },
                    onPin = {
                        act { updater.setPin(selectedAction.id, !selectedAction.pinned) }
                    },
                    onAddFolder = {
                        act { updater.setChatFolderMembership(selectedAction.id, "", true) }
                    },
                    onArchive = {
                        act { updater.setArchived(selectedAction.id, !selectedAction.archived) }
                    },
                    onMute = {
                        act { updater.setMuted(selectedAction.id, !selectedAction.muted) }
                    },
                    onRead = {
                        act { updater.markRead(selectedAction.id, selectedAction.updatedAt) }
                    },
                    onDelete = {
                        act { updater.deleteChat(selectedAction.id) }
                    },
                )
            }
        }
    }
}

@Composable
private fun ChatSwipeActionButtons(
    chat: ChatDto,
    onPin: () -> Unit,
    onAddFolder: () -> Unit,
    onMute: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = localTg.current
    SwipeAction("📌", if (chat.pinned) "Открепить" else "Закрепить", colors.accent, onPin)
    SwipeAction("📁", "Папка", colors.success, onAddFolder)
    SwipeAction("🔕", if (chat.muted) "Вкл" else "Выкл", colors.muted, onMute)
    SwipeAction("🗑", "Удалить", colors.destructive, onDelete)
}

@Composable
private fun ArchiveRow(chats: List<ChatDto>, hiddenCount: Int, onClick: () -> Unit) {
    val colors = localTg.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The preview is built from the first four archived chats and is set again whenever update
        // runs. The avatar view also forwards its own clicks to onClick.
        AndroidView(
            factory = { ctx -> BoxesAvatarView(ctx) },
            update = { view ->
                view.setArchivePreview(chats.take(4).map { it.id to it.title })
                view.setOnClickListener { onClick() }
            },
            modifier = Modifier.size(44.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("Архив", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (chats.isNotEmpty()) {
                // Titles of up to three archived chats are listed, with "чат" standing in for a
                // null title.
                Text(
                    chats.take(3).joinToString(", ") { it.title ?: "чат" },
                    color = colors.muted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The badge is hidden when archiveCount returns 0.
        if (hiddenCount > 0) {
            Pill(hiddenCount)
        }
    }
}

// ── Бургер-меню ──────────────────────────────────────────────────────────
@Composable
private fun DrawerMenu(
    store: ChatStore,
    onOpenSaved: () -> Unit, onMyProfile: () -> Unit, onContacts: () -> Unit,
    onNewGroup: () -> Unit, onLogout: () -> Unit, onClose: () -> Unit,
) {
    val colors = localTg.current
    Surface(Modifier.fillMaxHeight().width(260.dp), color = colors.background) {
        Column {
            Column(Modifier.fillMaxWidth().background(colors.accent).padding(16.dp)) {
                Text("Мессенджер", color = colors.onAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            MenuItem("✉", "Избранное", onOpenSaved)
            MenuItem("👤", "Контакты", onContacts)
            MenuItem("👥", "Новая группа", onNewGroup)
            MenuItem("🪪", "Мой профиль", onMyProfile)
            MenuItem("⎋", "Выйти", onLogout)
            // This empty box takes the remaining drawer height; tapping it closes the drawer.
            Box(Modifier.weight(1f).fillMaxWidth().clickable(onClick = onClose))
        }
    }
}

@Composable
private fun MenuItem(glyph: String, label: String, onClick: () -> Unit) {
    val colors = localTg.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(glyph, fontSize = 18.sp, color = colors.accent, modifier = Modifier.width(28.dp))
        Text(label, color = colors.text, fontSize = 15.sp)
    }
}

@Composable
private fun ChatActionSheet(
    chat: ChatDto,
    onDismiss: () -> Unit,
    onPin: () -> Unit,
    onAddFolder: () -> Unit,
    onArchive: () -> Unit,
    onMute: () -> Unit,
    onRead: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = localTg.current
    // A tap anywhere on the dimmed scrim outside the sheet dismisses it. Passing indication = null
    // suppresses the ripple over the whole screen.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onDismiss() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty click handler consumes taps on the sheet itself, so they do not fall through
        // to the scrim and dismiss it.
        Surface(
            Modifier.fillMaxWidth()
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
            color = colors.panel,
            shadowElevation = 8.dp,
        ) {
            Column(Modifier.padding(bottom = 8.dp)) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp)) {
                    Text(chat.title ?: "Чат", color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("Действия с чатом", color = colors.muted, fontSize = 13.sp)
                }
                HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
                MenuItem("📌", if (chat.pinned) "Открепить чат" else "Закрепить чат", onPin)
                MenuItem("📁", "Добавить в папку", onAddFolder)
                MenuItem("📦", if (chat.archived) "Вернуть из архива" else "Архивировать", onArchive)
                MenuItem("🔕", if (chat.muted) "Включить уведомления" else "Выключить уведомления", onMute)
                MenuItem("✓", "Пометить прочитанным", onRead)
                MenuItem("🗑", "Удалить чат", onDelete)
            }
        }
    }
}

@Composable
internal fun ConnectionBanner(connectionState: ConnectionState) {
    val colors = localTg.current
    Box(
        Modifier.fillMaxWidth()
            .background(colors.pillUnread.copy(alpha = 0.92f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            when (connectionState) {
                ConnectionState.Connecting -> "Подключение…"
                ConnectionState.Reconnecting -> "Соединение потеряно. Переподключение…"
                ConnectionState.Disconnected -> "Нет соединения с сервером"
                ConnectionState.Connected -> "My Mess"
            },
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun ChatRow(
    chat: ChatDto,
    meId: Long,
    store: ChatStore,
    active: Boolean,
    typing: List<String>,
    draftText: String?,
) {
    val colors = localTg.current
    val last = chat.lastMessage
    // While someone is typing the time is hidden. Otherwise the last message time is shown.
    // Archived chats without messages fall back to updatedAt, but only when it holds a real
    // timestamp.
    val lastTime = when {
        typing.isNotEmpty() -> ""
        last != null -> formatChatListTime(last.createdAt)
        chat.archived && chat.updatedAt.hasRealTimestamp() -> formatChatListTime(chat.updatedAt)
        else -> ""
    }
    Row(
        Modifier.fillMaxWidth()
            .background(if (active) colors.selection else Color.Transparent)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chat.title ?: "?", MessColors.avatarColors, 46.dp, photoUrl = chat.photoUrl)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row {
                Text(
                    (if (chat.pinned) "📌 " else "") + (chat.title ?: "Чат"),
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (chat.verified) {
                    Icon(VerifiedMarkBitmap, VERIFIED_DESC, Modifier.padding(start = 4.dp).size(15.dp), tint = Color.Unspecified)
                }
                if (chat.type == ChatType.GROUP) Text(" 👥", fontSize = 12.sp, maxLines = 1)
                Spacer(Modifier.weight(1f))
                Text(lastTime, color = colors.muted, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The second line shows, in priority order: typing indicator, then non-blank
                // draft, then last message, then an empty spacer.
                if (typing.isNotEmpty()) {
                    Text(
                        FriendlyTyping.chatList(typing),
                        color = colors.accent,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                } else if (!draftText.isNullOrBlank()) {
                    Text("Черновик: ", color = colors.accent, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(draftText, color = colors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                } else if (last != null) {
                    // Delivery marks are shown only on messages sent by the current user.
                    if (last.senderId == meId) DeliveryMark(last, store)
                    Text(last.chatListLastText(), color = colors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                } else Spacer(Modifier.weight(1f))
                if (chat.archived) {
                    ArchivedTag()
                }
                // Badges for unread count, mention and mute are independent, so a row can show
                // several at once.
                if (chat.unread > 0) Pill(chat.unread, muted = chat.muted)
                if (chat.mentions > 0) Mention()
                if (chat.muted) Pill(0, muted = true, mutedSymbol = true)
            }
        }
    }
}
