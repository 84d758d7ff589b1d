/*
 * Serializable login reply; each field defaults to null, so any may be omitted.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginResponse(
    val auth: AuthResponse? = null,
    val ticket: String? = null,
    val email: String? = null,
    val name: String? = null,
)
