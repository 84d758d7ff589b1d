/*
 * Holds one contact's identity and presence status as a value that kotlinx.serialization can
 * encode and decode.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * Defaults let a decoded payload leave out avatarThumbId, online and lastSeenAt.
 */
@Serializable
data class ContactDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val avatarThumbId: String? = null,
    val online: Boolean = false,
    val lastSeenAt: Long? = null,
)
