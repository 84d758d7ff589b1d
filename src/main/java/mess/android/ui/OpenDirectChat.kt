package mess.android.ui

import mess.client.ChatStore

/**
 * Starts a direct chat with [userId] and hands its id to [onOpenChat]; if starting the chat
 * fails, the error is swallowed and onOpenChat is not invoked.
 */
internal suspend fun openDirectChat(store: ChatStore, userId: Long, onOpenChat: (Long) -> Unit) {
  // runCatching also catches CancellationException, so cancelling during startDirect is swallowed
  // too.
  runCatching { store.startDirect(userId) }.onSuccess {
    onOpenChat(it.id)
  }
}
