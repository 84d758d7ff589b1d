package mess.ui

import mess.shared.ChatDto
import mess.shared.MessageDto

/** Найденное сообщение вместе с чатом, в котором оно находится. */
data class MessageHit(val chat: ChatDto, val message: MessageDto)
