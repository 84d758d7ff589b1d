package mess.shared

import kotlinx.serialization.Serializable

/** Создание чата. */
@Serializable
data class CreateChatRequest(
    val type: ChatType,
    val memberIds: List<Long>,
    val title: String? = null,
)
