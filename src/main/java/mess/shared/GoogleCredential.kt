package mess.shared

import kotlinx.serialization.Serializable

/** The ID token Google handed the device. */
@Serializable
data class GoogleCredential(val idToken: String)
