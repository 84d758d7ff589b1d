/*
 * Pairs a Google credential with device info in one serializable login request.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
    val credential: GoogleCredential,
    val device: DeviceInfo,
)
