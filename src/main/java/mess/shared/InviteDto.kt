package mess.shared

import kotlinx.serialization.Serializable

/** Invitation shape (registration or contact). */
@Serializable
data class InviteDto(
    val code: String,
    val kind: InviteKind,
    val expiresAt: Long,
    val maxUses: Int,
)
