package mess.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import mess.android.MessApplication
import mess.client.Updater
import mess.ui.TgIcon
import mess.ui.TgIcons

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun ChatListScreen(
    app: MessApplication,
    updater: Updater,
    ready: Boolean,
    onOpen: (Long) -> Unit,
    onNewChat: () -> Unit,
) {
    val colors = LocalTgThemes.current.dark
    val store = app.chatStore
    val scope = rememberCoroutineScope()

    // Подключение к стрим-каналу БД (функция-композабл) — единственный источник списка.
    val chats = mess.android.useLiveQuery {
        // Search, selection and the list all see only the rows this query returns.
        app.chatStore.getChatsInfiniteScroll(0, 100)
    } ?: emptyList()

    // Чат, выбранный долгим нажатием; null — обычный режим.
    var selected by remember { mutableStateOf<Long?>(null) }
    // Derived from the current list, not stored. If the selected chat drops out of the live
    // result, the bar and FAB fall back to normal mode even though selected still holds its id.
    val selectedChat = chats.firstOrNull { it.chatId == selected }

    // Поиск по чатам.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Recomputed only when chats or query change. A blank or whitespace-only query shows
    // everything. A chat matches by name ignoring case, or by digits of its id, so "42" also
    // matches chat 1423. A chat with no name can match only by id.
    val searchedChats = remember(chats, query) {
        if (query.isBlank()) chats
        else chats.filter { it.name?.contains(query, ignoreCase = true) ?: false || it.chatId.toString().contains(query) } }

    // Боковое меню.
    val drawer = rememberDrawerState(DrawerValue.Closed)

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = { ModalDrawerSheet {} },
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
                        actions = {
                            IconButton(
                                onClick = {
                                    scope.launch { store.deleteChat(selectedChat.chatId) }
                                    selected = null
                                }
                            ) {
                                TgIcon(TgIcons.delete, LocalContentColor.current, 24.dp, contentDescription = "Удалить")
                            }
                        },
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
                        title = {
                            Text(if (ready) "Чаты" else "Соединение…")
                        },
                        navigationIcon = {
                            IconButton(onClick = { scope.launch { drawer.open() } }, enabled = ready) {
                                TgIcon(TgIcons.menu, colors.appBarText, 24.dp, contentDescription = "Меню")
                            }
                        },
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
                    // Hidden while a chat is selected or search is open.
                    FloatingActionButton(
                        onClick = onNewChat,
                        containerColor = colors.accent,
                        contentColor = Color.White,
                    ) { TgIcon(TgIcons.edit, Color.White, 24.dp, contentDescription = "Новая переписка") }
                }
            },
            containerColor = colors.panel,
        ) { padding ->
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keys are chatId, so the list must not hold two chats with the same id, because
                // LazyColumn rejects duplicate keys. Stable keys also keep each row's state
                // attached to its chat when the list reorders.
                items(searchedChats, key = { it.chatId }) { chat ->
                    Text(
                        chat.name ?: chat.chatId.toString(),
                        modifier = Modifier
                            .fillParentMaxWidth()
                            .combinedClickable(
                                onClick = { onOpen(chat.chatId) },
                                onLongClick = { selected = chat.chatId },
                            )
                            .padding(16.dp),
                    )
                }
            }
        }
    }
}
