package mess.shared

import kotlinx.serialization.Serializable

/**
 * Only clientMsgId is required when decoding; omitted fields take their defaults.
 */
@Serializable
data class SendMessageRequest(
    val clientMsgId: String,
    val text: String = "",
    val fileIds: List<String> = emptyList(),
    /** id сообщения, на которое отвечают; null — без ответа. */
    val replyTo: Long? = null,
)
