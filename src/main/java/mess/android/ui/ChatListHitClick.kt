package mess.android.ui

import mess.shared.ChatDto
import mess.ui.MessageHit

/** Opens the chat of a message search hit. */
internal class ChatListHitClick(private val onOpen: (ChatDto) -> Unit, private val hit: MessageHit) : () -> Unit {
    override fun invoke() = onOpen(hit.chat)
}
