package mess.shared

import kotlinx.serialization.Serializable

/** The server's public Google sign-in settings; a null webClientId means Google sign-in is off. */
@Serializable
data class GoogleConfigDto(val webClientId: String? = null)
