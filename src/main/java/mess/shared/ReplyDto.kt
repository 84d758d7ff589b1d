package mess.shared

import kotlinx.serialization.Serializable

/**
 * Снимок сообщения, на которое отвечают.
 */
@Serializable
data class ReplyDto(
    val id: Long,
    val seq: Long,
    val senderId: Long?,
    val senderName: String,
    val text: String,
    val deleted: Boolean = false,
    val attachment: FileDto? = null,
)
