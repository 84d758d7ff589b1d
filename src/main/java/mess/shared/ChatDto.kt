package mess.shared

import kotlinx.serialization.Serializable

/** A chat as one member sees it: the last message, read marks and that member's own settings. */
@Serializable
data class ChatDto(
    val id: Long,
    val type: ChatType,
    val title: String? = null,
    val members: List<MemberDto> = emptyList(),
    val avatarThumbId: String? = null,
    val lastMessage: MessageDto? = null,
    val lastSeq: Long = 0,
    val lastReadSeq: Long = 0,
    val readByOthersSeq: Long = 0,
    val unreadCount: Int = 0,
    val pinnedAt: Long? = null,
    val archived: Boolean = false,
    val mutedUntil: Long? = null,
)
