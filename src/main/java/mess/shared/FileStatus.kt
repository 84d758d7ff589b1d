/*
 * File states, encoded as the lowercase SerialName strings rather than the constant names.
 */
package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FileStatus {
    @SerialName("uploading") UPLOADING,
    @SerialName("ready") READY,
    @SerialName("expired") EXPIRED,
}
