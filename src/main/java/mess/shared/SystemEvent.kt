package mess.shared

import kotlinx.serialization.Serializable

/**
 * Structured data for a system (marker) message.
 */
@Serializable
data class SystemEvent(
    val event: String,
    /** Who performed it, if known. */
    val actorId: Long?,
    /** Account ids the action affected (added / removed). Empty otherwise. */
    val userIds: List<Long> = emptyList(),
    /** The title involved (created / renamed). Null otherwise. */
    val title: String? = null,
) {
    /**
     * Values for event. They are serialized as written, so renaming a constant changes the text
     * stored and sent for that event.
     */
    companion object {
        const val CREATED = "created"
        const val MEMBERS_ADDED = "members_added"
        const val MEMBER_LEFT = "member_left"
        const val MEMBER_REMOVED = "member_removed"
        const val TITLE_CHANGED = "title_changed"
    }
}
