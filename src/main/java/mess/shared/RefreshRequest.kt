/*
 * Serializable request payload that carries one refresh token as a string.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
