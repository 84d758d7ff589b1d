/*
 * Serializable upload record pairing a string id with received and size Long values.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class UploadDto(val id: String, val received: Long, val size: Long)
