/*
 * Serializable registration payload of invite code, login, password, display name and a
 * DeviceInfo, which must itself be serializable.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val inviteCode: String,
    val login: String,
    val password: String,
    val displayName: String,
    val device: DeviceInfo,
)
