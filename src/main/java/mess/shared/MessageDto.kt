/*
 * Holds one chat message with its attachments and optional reply, as a value that
 * kotlinx.serialization can encode and decode.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * Only forwardedFrom and reply have defaults, so only they may be missing from decoded input.
 */
@Serializable
data class MessageDto(
    val id: Long,
    val chatId: Long,
    val seq: Long,
    val updatedSeq: Long,
    val senderId: Long?,
    val clientMsgId: String,
    val kind: MessageKind,
    val text: String,
    val replyTo: Long?,
    val createdAt: Long,
    val editedAt: Long?,
    val deleted: Boolean,
    val attachments: List<FileDto>,
    val forwardedFrom: String? = null,
    val reply: ReplyDto? = null
)
