package mess.client

import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.UserDto

/** Most recently pinned first, then by newest last message. */
val chatOrder: Comparator<ChatDto> =
    compareBy<ChatDto> { it.pinnedAt ?: 0L }.reversed()
        .thenByDescending { it.lastMessage?.createdAt ?: 0L }

/** "Saved" chats show a fixed title; otherwise prefer the chat's own title, else the first other
 *  member's name. */
fun ChatDto.displayTitle(me: UserDto): String =
    when {
        // SAVED ignores title and members; otherwise the chain ends in a fixed label, so never
        // null.
        type == ChatType.SAVED -> "Избранное"
        else -> title ?: members.firstOrNull { it.id != me.id }?.displayName ?: "Чат"
    }
