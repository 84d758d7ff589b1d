package mess.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.android.MessApplication
import mess.client.ChatStore
import mess.client.Updater
import mess.client.displayTitle
import mess.client.isMuted
import mess.shared.ChatDto
import mess.ui.ArchiveRow
import mess.ui.TgColors
import mess.ui.searchChats
import mess.ui.searchMessages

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
    menuChat: MutableState<ChatDto?>,
    onOpenChat: (Long) -> Unit,
    typing: State<Map<Long, Boolean>>,
    drafts: State<Map<Long, String>>,
    colors: TgColors,
    showArchive: MutableState<Boolean>,
) {
    item { UpdateBanner(application, updater) }
    // A blank query leaves the normal list in place, even while search is open.
    if (isSearching.value && searchQuery.value.isNotBlank()) {
        val chatHits = searchChats(chats.value, store.me, searchQuery.value)
        val msgHits = searchMessages(chats.value, store.messages.value, searchQuery.value)
        if (chatHits.isNotEmpty()) item { SearchSection("Чаты / контакты") }
        // Chat and message ids can share the same number, so the "c" and "m" prefixes keep the
        // keys unique within one lazy list.
        items(
            chatHits,
            key = { "c" + it.id },
        ) { chat ->
            ChatRow(chat, activeChat, scope, store, menuChat, onOpenChat, typing, drafts)
        }
        if (msgHits.isNotEmpty()) item { SearchSection("Сообщения") }
        // Message hits are keyed by message id, so each hit row needs a distinct message id.
        items(
            msgHits,
            key = { "m" + it.message.id },
        ) { hit ->
            MessageHitRow(hit, store, onOpenChat)
        }
        if (chatHits.isEmpty() && msgHits.isEmpty()) {
            item {
                Text("Ничего не найдено", modifier = Modifier.fillMaxWidth().padding(32.dp), color = colors.secondaryText)
            }
        }
    } else {
        // The archive view has no empty-state text; an empty archive shows only the banner.
        if (inArchive) {
            items(
                archived,
                key = { it.id },
            ) { chat ->
                ChatRow(chat, activeChat, scope, store, menuChat, onOpenChat, typing, drafts)
            }
        } else {
            // Archive entry on top
            if (archived.isNotEmpty() && !isSearching.value) {
                // The string key cannot collide with the Long chat ids used below.
                item("archive") {
                    val archTitle = archived.joinToString { it.displayTitle(store.me) }
                    // Sum unread across non-muted archived chats.
                    val archUnread = archived.filter { !it.isMuted }.sumOf { it.unreadCount }
                    ArchiveRow(archTitle, archUnread, Modifier.clickable { showArchive.value = true })
                }
            }
            val pinned = chats.value.filter { !it.archived }
            // The hint shows only when there are no chats at all; archived chats alone still get
            // the archive row.
            if (pinned.isEmpty() && archived.isEmpty()) {
                item {
                    Text(
                        "Пока нет чатов. Нажмите на карандаш, чтобы найти контакт и начать переписку.",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        color = colors.secondaryText,
                    )
                }
            }
            items(
                pinned,
                key = { it.id },
            ) { chat ->
                ChatRow(chat, activeChat, scope, store, menuChat, onOpenChat, typing, drafts)
            }
        }
    }
}
