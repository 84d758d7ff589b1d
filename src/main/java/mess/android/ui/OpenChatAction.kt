package mess.android.ui

import mess.ui.MessageHit

/** Открывает чат, в котором найдено сообщение. */
private class OpenChatAction(
    private val onOpen: (Long) -> Unit,
    private val hit: MessageHit,
) : () -> Unit {
    /**
     * Passes the id of the hit's chat, not the message.
     */
    override fun invoke() = onOpen(hit.chat.id)
}
