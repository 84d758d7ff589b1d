/*
 * Carries one message keyed by clientMsgId, with its chat, text, files, failed flag, optional
 * progress and reply.
 */
package mess.client

import mess.shared.ReplyDto

data class PendingMessage(
    val clientMsgId: String,
    val chatId: Long,
    val text: String,
    val files: List<UploadSource>,
    val failed: Boolean = false,
    val progress: Float? = null,
    val reply: ReplyDto? = null,
)
