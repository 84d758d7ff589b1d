/*
 * Serializable link request body whose three settings are all optional and stay null when omitted.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class CreateLinkRequest(
    val ttlHours: Int? = null,
    val password: String? = null,
    val maxDownloads: Int? = null,
)
