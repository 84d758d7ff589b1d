/*
 * Serializable invite request body; omitted fields default to a 72-hour lifetime and one use.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteRequest(
    val kind: InviteKind,
    val ttlHours: Int = 72,
    val maxUses: Int = 1,
)
