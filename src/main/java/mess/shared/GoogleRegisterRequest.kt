/*
 * Serializable registration request carrying a ticket, invite code, chosen login, display name and
 * device info.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
public data class GoogleRegisterRequest(
    val ticket: String,
    val inviteCode: String,
    val login: String,
    val displayName: String,
    val device: DeviceInfo,
)
