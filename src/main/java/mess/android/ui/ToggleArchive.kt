package mess.android.ui

import mess.client.ChatStore
import mess.shared.ChatDto

/** Archive/unarchive a chat: toggles [ChatDto.archived] via the store. */
suspend fun toggleArchive(store: ChatStore, chat: ChatDto) {
    // The new flag comes from the passed chat, so that copy must hold the current archived value.
    store.archive(chat.id, !chat.archived)
}
