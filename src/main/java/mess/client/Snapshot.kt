package mess.client

import kotlinx.serialization.Serializable
import mess.shared.ChatDto

/**
 * Drafts default to empty, so a snapshot written without that field still decodes.
 */
@Serializable
internal data class Snapshot(
    val userId: Long,
    val chats: List<ChatDto>,
    val messages: Map<Long, ChatMessages>,
    val drafts: Map<Long, String> = emptyMap(),
    // Nullable with a null default so a snapshot written without this field still decodes.
    val instance: String? = null,
)
