/*
 * Holds one member's identity, role, avatar thumbnail and presence for serialized exchange.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * Absent avatarThumbId, online and lastSeenAt decode to their defaults.
 */
@Serializable
data class MemberDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val role: MemberRole,
    val avatarThumbId: String? = null,
    val online: Boolean = false,
    val lastSeenAt: Long? = null,
)
