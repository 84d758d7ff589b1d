package mess.android.ui

import mess.client.ChatStore
import mess.shared.ChatDto

/** Leaves the chat, then calls [onLeft]. */
suspend fun leaveChat(
    store: ChatStore,
    chat: ChatDto,
    onLeft: () -> Unit,
) {
    store.leave(chat.id)
    // Runs only if leave returns normally; an exception skips it.
    onLeft()
}
