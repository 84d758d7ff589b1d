/*
 * Draws the app's screens from a back stack of routes and builds the main chat list. AppNavigation
 * holds that stack and renders only its top entry. It consumes pending-chat and shared-content
 * requests once each, then clears them. ChatListScreen has four modes (normal, archive, search and
 * single-chat selection) and reads the store's chats, typing, drafts and connection flows. Its
 * rows, selection toolbar, drawer and update banner are built by the smaller functions below,
 * several of which only forward to one another under different names. Every selection action goes
 * through chatListAct, which leaves selection mode before the store call is launched.
 */
package mess.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.android.MessApplication
import mess.android.Session
import mess.android.SharedContent
import mess.client.ChatStore
import mess.client.ConnectionState
import mess.client.UpdateState
import mess.client.Updater
import mess.client.displayTitle
import mess.client.isMuted
import mess.client.previewBody
import mess.client.shortWhen
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.ui.ArchiveRow
import mess.ui.SectionHeader
import mess.ui.ChatListRow
import mess.ui.LocalTg
import mess.ui.MessageHit
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons
import mess.ui.chatRowData
import mess.ui.localTg
import mess.ui.searchChats
import mess.ui.searchMessages


// --- Navigation ---

@Composable
fun AppNavigation(
    application: MessApplication,
    session: Session,
    pendingChat: MutableState<Long?>,
    shared: MutableState<SharedContent?>,
) {
    // Index 0 holds Route.Chats for the whole life of the stack. pop never removes the last entry,
    // push and openChat only replace the top entry when it is a Share or Chat, and onLeaveGroup
    // keeps Chats entries.
    val stack = remember { mutableStateListOf<Route>(Route.Chats) }

    // Returns whether the stack changed. Equality is decided by the route's equals, so pushing
    // Profile(Me) twice in a row leaves a single entry.
    fun push(route: Route): Boolean {
        // Skip a route that is already on top.
        if (stack.last() == route) return false
        // A chat opened from the share screen takes its place.
        if (route is Route.Chat && stack.last() is Route.Share) {
            // Replacing the Share entry means back from the chat returns to the screen under the
            // share screen, not to the share screen again.
            stack[stack.lastIndex] = route
            return true
        }
        return stack.add(route)
    }

    // Returns null and leaves the stack alone when only the root remains.
    fun pop(): Route? = if (stack.size > 1) stack.removeAt(stack.lastIndex) else null

    /** Moves an already open chat to the top, replaces a chat on top, or pushes a new one. */
    fun openChat(id: Long) {
        // Because index 0 is always Chats, a match here is at 1 or above, and the first branch
        // covers every chat already in the stack.
        val existing = stack.indexOfFirst { it is Route.Chat && it.id == id }
        when {
            // For [Chats, Chat(5), Profile] and openChat(5), the result is [Chats, Profile,
            // Chat(5)]. The chat is not duplicated and back returns to the profile.
            existing > 0 -> { val r = stack.removeAt(existing); stack.add(r) }
            // For [Chats, Chat(3)] and openChat(9), the result is [Chats, Chat(9)]. Opening from
            // the Contacts screen instead gives [Chats, Contacts, Chat(9)].
            stack.last() is Route.Chat -> stack[stack.lastIndex] = Route.Chat(id)
            else -> stack.add(Route.Chat(id))
        }
    }

    // A pending chat opens on top of the stack.
    LaunchedEffect(pendingChat.value) {
        // The effect is keyed on the value. Clearing it afterwards re-runs the effect with null,
        // which does nothing, and lets the same id open again the next time it arrives.
        pendingChat.value?.let { openChat(it) }
        pendingChat.value = null
    }

    // Shared content opens the share screen.
    LaunchedEffect(shared.value) {
        // The value is cleared right after pushing, so each shared item opens the share screen
        // once, even across recompositions.
        shared.value?.let { push(Route.Share(it)) }
        shared.value = null
    }

    // With one entry left, the handler is off and the system handles back itself.
    BackHandler(enabled = stack.size > 1) { pop() }

    val store = session.store
    // Only the top route is composed, so the screens below it are not kept in composition.
    when (val route = stack.last()) {
        Route.Chats -> ChatListScreen(
            application = application,
            updater = session.updater,
            store = store,
            onOpenChat = ::openChat,
            onContacts = { push(Route.Contacts) },
            onNewGroup = { push(Route.NewGroup) },
            onProfile = { push(Route.Profile(ProfileTarget.Me)) },
            onLogout = application::logout,
        )
        is Route.Chat -> ChatScreen(
            application = application,
            session = session,
            chatId = route.id,
            onBack = ::pop,
            onTitleClick = {
                val chat = store.chats.value.firstOrNull { it.id == route.id }
                val peer = chat?.members?.firstOrNull { it.id != store.me.id }
                val target = when {
                    // The peer is the first member whose id is not the current user's. A group
                    // opens its own profile and a direct chat opens the peer's profile.
                    chat?.type == ChatType.GROUP -> ProfileTarget.Group(route.id)
                    // A saved chat, a direct chat without another member, or a chat missing from
                    // the store all fall through to the user's own profile.
                    chat?.type == ChatType.DIRECT && peer != null -> ProfileTarget.User(peer.id)
                    else -> ProfileTarget.Me
                }
                push(Route.Profile(target))
            },
        )
        // Opening a chat from contacts goes through openChat, so it reuses an existing chat entry.
        Route.Contacts -> ContactsScreen(
            session = session,
            onBack = ::pop,
            onOpenChat = ::openChat,
        )
        // A newly created group is opened by id through the same openChat rules.
        Route.NewGroup -> NewGroupScreen(
            session = session,
            onBack = ::pop,
            onCreated = ::openChat,
        )
        is Route.Profile -> ProfileScreen(
            session = session,
            target = route.target,
            onBack = ::pop,
            onProfile = { push(Route.Profile(it)) },
            onOpenChat = ::openChat,
            onLeaveGroup = { stack.removeAll { entry -> entry !is Route.Chats } },
        )
        is Route.Share -> ShareScreen(
            session = session,
            content = route.content,
            onBack = ::pop,
            onSent = { push(Route.Chat(it)) },
        )
    }
}

/**
 * Selection wins over search, and search wins over the normal bar, both for the top bar and for
 * the back handler. The FAB is hidden in selection and search mode but still shown in the archive.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatListScreen(
    application: MessApplication,
    updater: Updater,
    store: ChatStore,
    onOpenChat: (Long) -> Unit,
    onContacts: () -> Unit,
    onNewGroup: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit,
) {
    val colors = LocalTg.current
    val scope = rememberCoroutineScope()
    // The State object itself, not only its value, is passed on to chatListItems so rows read the
    // current list.
    val chatsState = store.chats.collectAsState()
    val chats by chatsState
    val typing = store.typing.collectAsState()
    val drafts = store.drafts.collectAsState()
    val connection = store.connection.collectAsState()

    // Чат, выбранный долгим нажатием; null — обычный режим.
    val selectedState = remember { mutableStateOf<Long?>(null) }
    var selected by selectedState
    // Resolves to null when the selected id no longer matches a chat in the list, so selection
    // mode ends by itself if that chat disappears.
    val selectedChat = chats.firstOrNull { it.id == selected }

    // Поиск по чатам.
    val searchingState = remember { mutableStateOf(false) }
    var searching by searchingState
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val archiveState = remember { mutableStateOf(false) }
    // Back undoes one mode at a time. With search open inside the archive, the first back closes
    // search and clears the query, and the second back leaves the archive.
    BackHandler(selectedChat != null || searching || archiveState.value) {
        if (selectedChat != null) selected = null else if (searching) { searching = false; query = "" } else archiveState.value = false
    }

    // Боковое меню.
    val drawer = rememberDrawerState(DrawerValue.Closed)

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = colors.panel) {
                // Each drawer item closes the drawer before running its action. The bookmarks
                // action opens the first SAVED chat and does nothing if there is none.
                drawerMenuContent(store, colors, { scope.launch { closeDrawerFromContent(drawer) } }, onProfile, onNewGroup, onContacts,
                    { chats.firstOrNull { it.type == ChatType.SAVED }?.let { onOpenChat(it.id) } }, onLogout)
            }
        },
    ) {
        Scaffold(
            topBar = {
                val barColors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.appBar,
                    titleContentColor = colors.appBarText,
                    navigationIconContentColor = colors.appBarText,
                    actionIconContentColor = colors.appBarText,
                )
                if (selectedChat != null) {
                    // Контекстная шапка выбранного чата: отмена выбора и действия над чатом.
                    TopAppBar(
                        title = { Text("Выбрано 1") },
                        navigationIcon = {
                            IconButton(onClick = { selected = null }) {
                                TgIcon(TgIcons.close, colors.appBarText, 24.dp, contentDescription = "Отменить")
                            }
                        },
                        actions = { topBarActions(selectedChat, scope, store, selectedState) },
                        colors = barColors,
                    )
                } else if (searching) {
                    TopAppBar(
                        title = {
                            // Поле ввода поиска.
                            AppBarSearch(query, { query = it })
                        },
                        navigationIcon = {
                            // Кнопка «назад» — сбрасывает ввод/фильтр и возвращает на шапку.
                            IconButton(onClick = { searching = false; query = "" }) {
                                TgIcon(TgIcons.back, colors.appBarText, 24.dp, contentDescription = "Назад")
                            }
                        },
                        colors = barColors,
                    )
                } else {
                    // Обычная шапка: открытие бокового меню и кнопка поиска по чатам.
                    TopAppBar(
                        title = { topBarTitle(connection, archiveState.value) },
                        navigationIcon = { topBarNavigation(archiveState.value, scope, drawer, archiveState, colors) },
                        actions = {
                            IconButton(onClick = { searching = true }) {
                                TgIcon(TgIcons.search, colors.appBarText, 24.dp, contentDescription = "Поиск")
                            }
                        },
                        colors = barColors,
                    )
                }
            },
            floatingActionButton = {
                // FAB новой переписки.
                if (selectedChat == null && !searching) {
                    FloatingActionButton(
                        onClick = onContacts,
                        containerColor = colors.accent,
                        contentColor = Color.White,
                    ) { TgIcon(TgIcons.edit, Color.White, 24.dp, contentDescription = "Новая переписка") }
                }
            },
            containerColor = colors.panel,
        ) { padding ->
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The archived list is filtered here on every recomposition and passed in, so the
                // archive row and archive mode see the same chats.
                chatListItems(store, archiveState.value, chats.filter { it.archived }, application, updater, searchingState, queryState,
                    chatsState, selectedChat, scope, selectedState, onOpenChat, typing, drafts, colors, archiveState)
            }
        }
    }
}

// Pieces of the chat list screen: the top bar, the new-chat button and a single chat row.
@Composable
private fun topBarActions(dto: ChatDto, scope: kotlinx.coroutines.CoroutineScope, store: ChatStore, selectedId: androidx.compose.runtime.MutableState<Long?>) {
    // Every selection action runs through chatListScreenAct, which clears the selected id first,
    // so the contextual bar goes away as soon as an action starts.
    SelectionActions(
        dto,
        { action -> chatListScreenAct(scope, selectedId, action) },
        store,
    )
}

/**
 * In archive mode the navigation icon leaves the archive instead of opening the drawer, so the
 * drawer can only be opened from the main list.
 */
@Composable
private fun topBarNavigation(archiveMode: Boolean, scope: kotlinx.coroutines.CoroutineScope, drawer: androidx.compose.material3.DrawerState, archiveState: MutableState<Boolean>, c: mess.ui.TgColors) {
    if (archiveMode) {
        IconButton(onClick = { archiveState.value = false }) {
            TgIcon(TgIcons.back, c.appBarText, 24.dp, contentDescription = "Назад")
        }
    } else {
        IconButton(onClick = { scope.launch { drawer.open() } }) {
            TgIcon(TgIcons.menu, c.appBarText, 24.dp, contentDescription = "Меню")
        }
    }
}

/**
 * Connection status takes priority over the archive title. While CONNECTING inside the archive,
 * the title reads "Соединение…" rather than "Архив".
 */
@Composable
private fun topBarTitle(connectionState: androidx.compose.runtime.State<ConnectionState>, archiveMode: Boolean) {
    Text(
        when {
        connectionState.value == ConnectionState.CONNECTING -> "Соединение…"
        connectionState.value == ConnectionState.OFFLINE -> "Ожидание сети…"
        archiveMode -> "Архив"
        else -> "Mess"
    }, style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium))
}

@Composable
private fun newChatButton(selectedChat: ChatDto?, c: mess.ui.TgColors, onNewChat: () -> Unit, archiveMode: Boolean) {
    if (!archiveMode && selectedChat == null) {
    FloatingActionButton(onClick = onNewChat, shape = CircleShape, containerColor = c.accent, contentColor = Color.White) {
        TgIcon(TgIcons.plus, Color.White, 22.dp, contentDescription = null)
    }
}
}

/**
 * Builds one chat row with swipe-to-archive, long-press selection and tap handling. The three row
 * wrappers at the end of the file all call this function.
 */
@Composable
internal fun chatListItem(chat: ChatDto, store: ChatStore, selectedChat: ChatDto?, selectedChatId: androidx.compose.runtime.MutableState<Long?>, onChatClick: (Long) -> Unit, typing: androidx.compose.runtime.State<Map<Long, Set<Long>>>, drafts: androidx.compose.runtime.State<Map<Long, String>>, scope: kotlinx.coroutines.CoroutineScope) {
    // The swipe is off in selection mode and for the SAVED chat. The swipe action clears any
    // selection and launches chatAction for this chat.
    SwipeToArchive(
        chat,
        selectedChat == null && chat.type != ChatType.SAVED,
        { chatListScreenAct(scope, selectedChatId) { chatAction(store, chat) } },
    ) {
        // A chat with no typing users gets an empty set, and its draft stays null when absent.
        val rowData = chatRowData(chat, store.me, typing.value[chat.id] ?: emptySet(), drafts.value[chat.id])
        // The highlight is read from the shared id state, so only one row can be selected at a
        // time.
        val selected = chat.id == selectedChatId.value
        ChatListRow(
            rowData,
            selected,
            { ChatAvatar(chat, store, 54.dp) },
            Modifier.combinedClickable(
                onLongClick = { selectedChatId.value = chat.id },
                onClick = {
                    // In selection mode a tap toggles the selection, otherwise it opens the chat
                    if (selectedChat != null) {
                        // Tapping the selected row clears the selection. Tapping another row moves
                        // the selection to that row instead of opening it.
                        selectedChatId.value = if (chat.id == selectedChatId.value) null else chat.id
                    } else {
                        onChatClick(chat.id)
                    }
                },
            ),
        )
    }
}

// Builds the rows of the chat list: the update banner, the search results,
// the archive row and the chat rows.
private fun LazyListScope.chatListItems(
    store: ChatStore,
    inArchive: Boolean,
    archived: List<ChatDto>,
    application: MessApplication,
    updater: Updater,
    isSearching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    chats: State<List<ChatDto>>,
    activeChat: ChatDto?,
    scope: CoroutineScope,
    selectedId: MutableState<Long?>,
    onOpenChat: (Long) -> Unit,
    typing: State<Map<Long, Set<Long>>>,
    drafts: State<Map<Long, String>>,
    colors: TgColors,
    showArchive: MutableState<Boolean>,
) {
    // The update banner is always the first item. It renders as a padded empty column when there
    // is no update.
    item { UpdateBanner(application, updater) }
    // A search with a blank query shows the normal list. A blank query still counts as searching,
    // though, so the archive row stays hidden.
    if (isSearching.value && searchQuery.value.isNotBlank()) {
        // Chats and messages are searched from the current flow values on each recomposition of
        // the list.
        val chatHits = searchChats(chats.value, store.me, searchQuery.value)
        val msgHits = searchMessages(chats.value, store.messages.value, searchQuery.value)
        if (chatHits.isNotEmpty()) item { SearchSection("Чаты / контакты") }
        // Prefixing the keys with "c" and "m" keeps a chat id and a message id with the same
        // number from colliding inside one LazyColumn.
        items(
            chatHits,
            key = { "c" + it.id },
        ) { chat ->
            ChatRow(chat, activeChat, scope, store, selectedId, onOpenChat, typing, drafts)
        }
        if (msgHits.isNotEmpty()) item { SearchSection("Сообщения") }
        items(
            msgHits,
            key = { "m" + it.message.id },
        ) { hit ->
            MessageHitRow(hit, store) { onOpenChat(hit.chat.id) }
        }
        // The "nothing found" text appears only when both result lists are empty.
        if (chatHits.isEmpty() && msgHits.isEmpty()) {
            item {
                Text("Ничего не найдено", modifier = Modifier.fillMaxWidth().padding(32.dp), color = colors.secondaryText)
            }
        }
    } else {
        // Archive mode lists only archived chats. It has no empty-state text, so with no archived
        // chats only the banner is shown.
        if (inArchive) {
            items(
                archived,
                key = { it.id },
            ) { chat ->
                ChatRow(chat, activeChat, scope, store, selectedId, onOpenChat, typing, drafts)
            }
        } else {
            // Archive entry on top
            if (archived.isNotEmpty() && !isSearching.value) {
                // The string key "archive" cannot clash with the Long chat-id keys of the rows
                // that follow.
                item("archive") {
                    // joinToString uses its default ", " separator, so the row lists every
                    // archived chat's title in list order.
                    val archTitle = archived.joinToString { it.displayTitle(store.me) }
                    // Sum unread across non-muted archived chats.
                    val archUnread = archived.filter { !it.isMuted }.sumOf { it.unreadCount }
                    ArchiveRow(archTitle, archUnread, Modifier.clickable { showArchive.value = true })
                }
            }
            val unarchived = chats.value.filter { !it.archived }
            // The hint is shown only when both lists are empty. If every chat is archived, only
            // the archive row is shown.
            if (unarchived.isEmpty() && archived.isEmpty()) {
                item {
                    Text(
                        "Пока нет чатов. Нажмите на карандаш, чтобы найти контакт и начать переписку.",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        color = colors.secondaryText,
                    )
                }
            }
            items(
                unarchived,
                key = { it.id },
            ) { chat ->
                ChatRow(chat, activeChat, scope, store, selectedId, onOpenChat, typing, drafts)
            }
        }
    }
}

// Selection action buttons for a chat: pin, mute with the mute-duration menu, and archive.
// Uses these members declared elsewhere in the file:
//   private fun muteSelectedFor(function: (suspend () -> Unit) -> Unit, menuExpanded: MutableState<Boolean>, store: ChatStore, dto: ChatDto, hours: Int)
//   private fun toggleArchiveSelected(function: (suspend () -> Unit) -> Unit, store: ChatStore, dto: ChatDto)
//   @Composable fun ArchiveActionIcon(colors: TgColors, dto: ChatDto)
@Composable
private fun SelectionActions(dto: ChatDto, runSel: (suspend () -> Unit) -> Unit, store: ChatStore) {
    // runSel is the caller's runner: chatListScreenAct through topBarActions. Each button passes
    // it a suspend block, and the button itself never waits for the store call.
    val colors = localTg.current
    // В «Архиве» закрепление недоступно.
    if (!dto.archived) {
        // The icon is upright when the chat is pinned and tilted 45 degrees when it is not, so the
        // tilt marks the pin action.
        IconButton(onClick = { runSel { store.togglePin(dto) } }) {
            TgIcon(
                TgIcons.pin,
                colors.appBarText,
                22.dp,
                Modifier.rotate(if (dto.pinnedAt != null) 0f else 45f),
                if (dto.pinnedAt != null) "Открепить" else "Закрепить",
            )
        }
    }
    // В «Избранном» кнопки звука и архива не показываются.
    if (dto.type == ChatType.SAVED) return
    // The menu's open flag is remembered per composition of this bar. It is reset whenever a menu
    // item is chosen or the menu is dismissed.
    val menuExpanded = remember { mutableStateOf(false) }
    Box {
        // Для заглушённого чата звук включается сразу, иначе открывается меню длительности.
        IconButton(onClick = {
            if (isMuted(dto)) {
                runSel { store.unmute(dto) }
            } else {
                menuExpanded.value = true
            }
        }) {
            TgIcon(
                if (isMuted(dto)) TgIcons.bell else TgIcons.muted,
                colors.appBarText,
                22.dp,
                contentDescription = if (isMuted(dto)) "Включить уведомления" else "Без звука",
            )
        }
        DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
            // Длительность в часах; -1 — навсегда.
            for ((hours, label) in listOf(
                1 to "Без звука на 1 час",
                8 to "Без звука на 8 часов",
                48 to "Без звука на 2 дня",
                -1 to "Без звука навсегда",
            )) {
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { muteSelectedFor(runSel, menuExpanded, store, dto, hours) },
                )
            }
        }
    }
    // The archive block captures dto.archived at tap time and sends its negation, so an archived
    // chat is restored and any other chat is archived.
    IconButton(onClick = { toggleArchiveSelected(runSel, store, dto) }) {
        ArchiveActionIcon(colors, dto)
    }
}

// Search field shown in the app bar.
// It draws a placeholder when the query is empty and a focusable text field
// that requests focus as soon as it appears.
@Composable
private fun AppBarSearch(query: String, onQuery: (String) -> Unit) {
    // The field takes its value from the caller and reports each edit through onQuery, so the
    // caller keeps the query and clearing it empties the field.
    val colors = LocalTg.current
    val focus = remember { FocusRequester() }
    // Autofocus on open.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box {
        // The placeholder sits under the text field in the same Box and disappears with the first
        // typed character.
        if (query.isEmpty()) {
            Text("Поиск", color = colors.appBarSubtext, style = TextStyle(fontSize = 18.sp))
        }
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            textStyle = TextStyle(color = colors.appBarText, fontSize = 18.sp),
            cursorBrush = SolidColor(colors.appBarText),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )
    }
}

/**
 * Shows one message hit: the chat avatar, the chat title, the time the message was created and a
 * one-line preview. Tapping the row opens the hit's chat.
 */
@Composable
internal fun MessageHitRow(hit: MessageHit, store: ChatStore, onClick: () -> Unit) {
    val colors = LocalTg.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(hit.chat, store, size = 54.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // The title takes the remaining width and is ellipsized, so the time on its right
                // is not pushed off the row.
                Text(displayTitle(hit.chat, store.me), color = colors.panelText,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                Text(shortWhen(hit.message.createdAt), color = colors.secondaryText,
                    style = TextStyle(fontSize = 13.sp))
            }
            Text(previewBody(hit.message), color = colors.secondaryText, style = TextStyle(fontSize = 15.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The drawer's header and items close the drawer before they run their action. The header and the
 * "Мой профиль" item both open the user's profile.
 */
@Composable
private fun ColumnScope.drawerMenuContent(
    store: ChatStore,
    colors: mess.ui.TgColors,
    onClose: () -> Unit,
    onProfile: () -> Unit,
    onCreateGroup: () -> Unit,
    onContacts: () -> Unit,
    onBookmarks: () -> Unit,
    onLogout: () -> Unit,
) {
    // The header reads the store's profile flow, so a name or avatar change shows up without
    // reopening the drawer.
    val me by store.profile.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.appBar)
            .clickable {
                onClose()
                onProfile()
            }
            .statusBarsPadding()
            .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UserAvatar(
            me.displayName,
            me.id,
            me.avatarThumbId,
            store,
            64.dp,
        )
        Text(
            me.displayName,
            modifier = Modifier.padding(top = 14.dp),
            color = colors.appBarText,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
        Text(
            "@${me.login}",
            color = colors.appBarSubtext,
            style = TextStyle(fontSize = 14.sp),
        )
    }

    // A local composable, so every item shares the same close-then-act click behaviour and the
    // same layout.
    @Composable
    fun Item(icon: ImageVector, label: String, onClick: () -> Unit) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    onClose()
                    onClick()
                }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TgIcon(icon, tint = colors.secondaryText, size = 24.dp)
            Text(
                label,
                Modifier.padding(start = 28.dp),
                color = colors.panelText,
                style = TextStyle(fontSize = 16.sp),
            )
        }
    }

    Item(TgIcons.person, "Мой профиль", onProfile)
    Item(TgIcons.group, "Создать группу", onCreateGroup)
    Item(TgIcons.personAdd, "Контакты", onContacts)
    Item(TgIcons.bookmark, "Избранное", onBookmarks)
    HorizontalDivider(color = colors.divider)
    Item(TgIcons.logout, "Выйти", onLogout)

    Text(
        "Mess 1.8",
        modifier = Modifier.padding(20.dp),
        color = colors.secondaryText,
        style = TextStyle(fontSize = 13.sp),
    )
}

/** Баннер обновления над списком чатов: показывает доступную версию, ход загрузки,
 *  скачанный и готовый к установке файл либо ошибку. */
@Composable
private fun UpdateBanner(application: MessApplication, updater: Updater) {
    // The delegated value is copied into the local current, because smart casts in the when
    // branches work only on a stable local val.
    val state by updater.state.collectAsState()
    val current = state
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        when (current) {
            UpdateState.None -> Unit
            is UpdateState.Available -> {
                Text("Доступна версия ${current.release.versionName}", style = MaterialTheme.typography.titleSmall)
                if (current.release.notes.isNotBlank()) {
                    Text(current.release.notes, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = updater::download) { Text("Скачать") }
            }
            is UpdateState.Downloading -> {
                Text("Загрузка версии ${current.release.versionName}…", style = MaterialTheme.typography.bodySmall)
                // The progress is passed as a lambda, so it is read when the bar is drawn.
                LinearProgressIndicator(progress = { current.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
            }
            is UpdateState.Ready -> {
                Text("Версия ${current.release.versionName} скачана", style = MaterialTheme.typography.titleSmall)
                TextButton(onClick = { application.install(current.file) }) { Text("Установить") }
            }
            is UpdateState.Failed -> {
                // After a failure, the retry button calls download again and "Скрыть" calls
                // clearError.
                Text(current.reason, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = updater::download, content = ComposableSingletonsAppKt.textRetry)
                    TextButton(onClick = updater::clearError) { Text("Скрыть") }
                }
            }
        }
    }
}

/**
 * The block only captures the chat id and the mute hours; nothing moves until the caller of
 * function runs it.
 */
private fun selectionMenuItemBlock(store: ChatStore, dto: ChatDto, hours: Int): suspend () -> Unit = {
    store.mute(dto.id, hours)
}

/**
 * The archive flag is read when the block is built, so the block always flips the state the chat
 * had at that moment.
 */
private fun selectionArchiveBlock(store: ChatStore, dto: ChatDto): suspend () -> Unit = {
    store.archive(dto.id, !dto.archived)
}

/** Пункт меню действий выделения: закрывает меню и запускает действие для выбранного варианта. */
private fun selectionActionsMenuItem(
    function: (suspend () -> Unit) -> Unit,
    state: MutableState<Boolean>,
    store: ChatStore,
    dto: ChatDto,
    hours: Int
) {
    // Сначала закрываем меню.
    state.value = false
    function(selectionMenuItemBlock(store, dto, hours))
}

/**
 * Builds the archive-toggle block and gives it to the runner, which decides when it runs.
 */
private fun selectionActionsArchive(function: (suspend () -> Unit) -> Unit, store: ChatStore, dto: ChatDto) {
    function(selectionArchiveBlock(store, dto))
}

/**
 * The icon stays the same in both states. Only the accessibility label changes with the chat's
 * archived flag.
 */
@Composable
private fun selectionActionsIcon(colors: TgColors, dto: ChatDto) {
    TgIcon(
        TgIcons.archive,
        colors.appBarText, 22.dp,
        contentDescription = if (dto.archived) "Вернуть из архива" else "В архив",
    )
}

// ── Свайп влево «В архив» в списке чатов ──
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun SwipeToArchive(
    dto: ChatDto,
    enabled: Boolean,
    onArchive: () -> Unit,
    content: @Composable () -> Unit,
) {
    // When swiping is disabled, the row is drawn with no swipe container at all.
    if (!enabled) { content(); return }
    val colors = LocalTg.current
    // A swipe from end to start calls onArchive. Because the function returns false, the state
    // never settles on dismissed, so the same row can be swiped again.
    val state = androidx.compose.material3.rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            // Возвращаем false, чтобы контент сам не «съехал» после действия.
            if (v == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart) onArchive()
            false
        }
    )
    androidx.compose.material3.SwipeToDismissBox(
        state = state,
        // Свайп только влево.
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            // Фон в цвете muted-badge.
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxSize()
                    .background(colors.mutedBadge)
                    .padding(horizontal = 24.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.foundation.layout.Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    TgIcon(TgIcons.archive, Color.White, 26.dp)
                    // The label reads "Вернуть" for an archived chat, since the same swipe
                    // restores it.
                    Text(
                        if (dto.archived) "Вернуть" else "В архив",
                        color = Color.White,
                        style = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    )
                }
            }
        },
        content = { content() },
    )
}

// The same pieces under the names their callers use.

/** Runs a chat-list action: leaves selection mode, then launches [action]; a failure is ignored. */
internal fun chatListAct(scope: CoroutineScope, selectedId: MutableState<Long?>, action: suspend () -> Unit) {
    // The selection is cleared right away, before the coroutine runs, so the contextual bar closes
    // whatever the action's result.
    selectedId.value = null
    scope.launch { runCatching { action() } }
}

/**
 * Forwards to chatListAct without changes.
 */
internal fun chatListScreenAct(scope: CoroutineScope, selectedId: MutableState<Long?>, action: suspend () -> Unit) =
    chatListAct(scope, selectedId, action)

/**
 * The swipe on a chat row uses this to toggle the archive state through toggleArchive.
 */
suspend fun chatAction(store: ChatStore, chat: ChatDto) = toggleArchive(store, chat)

/**
 * Forwards to the top-level togglePin(store, chat) with this store as the first argument.
 */
suspend fun ChatStore.togglePin(chat: ChatDto) = togglePin(this, chat)

/**
 * Forwards to unmuteChat with this store and the chat.
 */
suspend fun ChatStore.unmute(chat: ChatDto) = unmuteChat(this, chat)

/**
 * Forwards to selectionActionsMenuItem, which closes the menu and then runs the mute block.
 */
private fun muteSelectedFor(function: (suspend () -> Unit) -> Unit, menuExpanded: MutableState<Boolean>, store: ChatStore, dto: ChatDto, hours: Int) =
    selectionActionsMenuItem(function, menuExpanded, store, dto, hours)

/**
 * Forwards to selectionActionsArchive without changes.
 */
private fun toggleArchiveSelected(function: (suspend () -> Unit) -> Unit, store: ChatStore, dto: ChatDto) =
    selectionActionsArchive(function, store, dto)

/**
 * Forwards to selectionActionsIcon.
 */
@Composable
private fun ArchiveActionIcon(colors: TgColors, dto: ChatDto) = selectionActionsIcon(colors, dto)

/**
 * Forwards to SectionHeader for the "chats" and "messages" headings in the search results.
 */
@Composable
private fun SearchSection(text: String) = SectionHeader(text)

/**
 * Reorders the arguments into chatListItem's order. The chat list uses it for every row, search
 * hits included.
 */
@Composable
private fun ChatRow(chat: ChatDto, selected: ChatDto?, scope: CoroutineScope, store: ChatStore, selectedId: MutableState<Long?>, onOpen: (Long) -> Unit, typing: State<Map<Long, Set<Long>>>, drafts: State<Map<Long, String>>) =
    chatListItem(chat, store, selected, selectedId, onOpen, typing, drafts, scope)

/**
 * Adapts an open callback that takes the whole chat: the id chatListItem passes back is ignored
 * and the captured chat is sent instead.
 */
@Composable
internal fun ChatItem(selected: ChatDto?, scope: CoroutineScope, store: ChatStore, selectedId: MutableState<Long?>, onOpen: (ChatDto) -> Unit, typing: State<Map<Long, Set<Long>>>, drafts: State<Map<Long, String>>, chat: ChatDto) =
    chatListItem(chat, store, selected, selectedId, { onOpen(chat) }, typing, drafts, scope)

/**
 * Turns the optional typing and draft maps into the shapes chatListItem needs, rebuilding them
 * only when the source maps change. Typing {4 to 9, 5 to null} becomes {4 to {9}, 5 to {}}, and
 * drafts {4 to "hi", 5 to null} become {4 to "hi"}.
 */
@Composable
internal fun chatListChatItem(selected: ChatDto?, scope: CoroutineScope, store: ChatStore, selectedId: MutableState<Long?>, onOpen: (Long?) -> Unit, typing: State<Map<Long, Long?>>, drafts: State<Map<Long, String?>>, chat: ChatDto) =
    chatListItem(chat, store, selected, selectedId, onOpen, remember(typing.value) { mutableStateOf(typing.value.mapValues { setOfNotNull(it.value) }) },
        remember(drafts.value) { mutableStateOf(drafts.value.mapNotNull { (id, text) -> text?.let { id to it } }.toMap()) }, scope)
