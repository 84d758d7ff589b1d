package mess.android.ui

import mess.client.ChatStore
import mess.shared.ChatDto

/** Pin/unpin a chat: pins it when [ChatDto.pinnedAt] is null, otherwise unpins it. */
suspend fun togglePin(store: ChatStore, chat: ChatDto) {
    // A null pinnedAt sends true, which pins the chat. A set pinnedAt sends false, which unpins
    // it.
    store.pin(chat.id, chat.pinnedAt == null)
}
