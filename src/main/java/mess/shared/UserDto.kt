/*
 * Serializable user record holding identity, display name, admin flag and optional profile fields.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing bio, avatar id, thumbnail id, email or hasPassword takes the default
 * declared here.
 */
@Serializable
data class UserDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val isAdmin: Boolean,
    val bio: String = "",
    val avatarId: String? = null,
    val avatarThumbId: String? = null,
    val googleEmail: String? = null,
    val hasPassword: Boolean = true,
)
