/*
 * Serializable user profile record; avatarId, avatarThumbId and lastSeenAt are nullable, so the
 * serialized form may carry null for them.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val bio: String,
    val avatarId: String?,
    val avatarThumbId: String?,
    val online: Boolean,
    val lastSeenAt: Long?,
)
