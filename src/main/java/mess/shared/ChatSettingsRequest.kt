package mess.shared

import kotlinx.serialization.Serializable

/** Personal chat settings; a null field stays as it is. muteHours: 0 unmutes, -1 mutes forever. */
@Serializable
data class ChatSettingsRequest(
    val pinned: Boolean? = null,
    val archived: Boolean? = null,
    val muteHours: Int? = null,
)
