/*
 * Serializable profile change body whose fields default to null, so either may be absent when
 * decoded.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(val displayName: String? = null, val bio: String? = null)
