package mess.android.ui

/** Tells the store that the user is typing in the given chat. */
internal class TypingSender(private val store: mess.client.ChatStore, private val chatId: Long) {
    /**
     * Suspends until the store call returns; the chat id is fixed per sender.
     */
    suspend fun send() { store.typing(chatId) }
}
