package mess.android.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.ConnectionState
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.ui.ChatListRow
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons
import mess.ui.chatRowData

// Pieces of the chat list screen: the top bar, the new-chat button and a single chat row.
@Composable
private fun topBarActions(dto: ChatDto, scope: kotlinx.coroutines.CoroutineScope, store: ChatStore, selectedId: androidx.compose.runtime.MutableState<Long?>) {
    SelectionActions(
        dto,
        { action -> chatListScreenAct(scope, selectedId, action) },
        store,
    )
}

@Composable
private fun topBarNavigation(archiveMode: Boolean, scope: kotlinx.coroutines.CoroutineScope, drawer: androidx.compose.material3.DrawerState, archiveState: MutableState<Boolean>, c: mess.ui.TgColors) {
    if (archiveMode) {
        // Back leaves archive mode by clearing the flag instead of popping navigation.
        IconButton(onClick = { archiveState.value = false }) {
            TgIcon(TgIcons.Back, c.appBarText, 24.dp, contentDescription = "Назад")
        }
    } else {
        // Opening the drawer suspends, so it runs in the coroutine scope.
        IconButton(onClick = { scope.launch { drawer.open() } }) {
            TgIcon(TgIcons.Menu, c.appBarText, 24.dp, contentDescription = "Меню")
        }
    }
}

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
    // The button is hidden in the archive and while a chat is selected.
    if (!archiveMode && selectedChat == null) {
    FloatingActionButton(onClick = onNewChat, shape = CircleShape, containerColor = c.accent, contentColor = Color.White) {
        TgIcon(TgIcons.Plus, Color.White, 22.dp, contentDescription = null)
    }
}
}

@Composable
internal fun chatListItem(chat: ChatDto, store: ChatStore, selectedChat: ChatDto?, selectedChatId: androidx.compose.runtime.MutableState<Long?>, onChatClick: (Long) -> Unit, chatUserIds: androidx.compose.runtime.State<Map<Long, Set<Long>>>, presence: androidx.compose.runtime.State<Map<Long, String>>, scope: kotlinx.coroutines.CoroutineScope) {
    // Swiping to archive is disabled while a chat is selected and for the SAVED chat, so only
    // ordinary rows in normal mode can be archived.
    SwipeToArchive(
        chat,
        selectedChat == null && chat.type != ChatType.SAVED,
        { chatListScreenAct(scope, selectedChatId) { chatAction(store, chat) } },
    ) {
        // A chat with no known member ids gets an empty set, and presence stays null when absent.
        val rowData = chatRowData(chat, store.me, chatUserIds.value[chat.id] ?: emptySet(), presence.value[chat.id])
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
                        // Only one chat is selected at a time: tapping the selected row clears the
                        // selection and leaves selection mode, while tapping another row moves the
                        // selection to it.
                        selectedChatId.value = if (chat.id == selectedChatId.value) null else chat.id
                    } else {
                        onChatClick(chat.id)
                    }
                },
            ),
        )
    }
}
