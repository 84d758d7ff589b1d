package mess.android.ui

import mess.client.ChatStore
import mess.shared.ChatDto

// Переключает признак архива у чата.
suspend fun archiveChat(store: ChatStore, chat: ChatDto) {
    // Sends the inverse of this chat's archived flag.
    store.archive(chat.id, !chat.archived)
}
