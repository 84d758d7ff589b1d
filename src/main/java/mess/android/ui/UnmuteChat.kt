package mess.android.ui

import mess.client.ChatStore
import mess.shared.ChatDto

/** Unmute a chat: the inverse of [muteChatFor]. */
suspend fun unmuteChat(store: ChatStore, chat: ChatDto) {
    // Unmuting is a mute call with 0 hours.
    store.mute(chat.id, 0)
}
