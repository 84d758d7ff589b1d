package mess.android.ui

import mess.client.ChatStore
import mess.shared.ChatDto

/** Mute a chat for the given number of hours. */
suspend fun muteChatFor(store: ChatStore, chat: ChatDto, hours: Int) {
    // Hours pass through unchecked, so a value of 0 makes this the same call as unmuteChat.
    store.mute(chat.id, hours)
}
