/*
 * Defines the message kinds, serialized as the lowercase names "text" and "system".
 */
package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageKind {
    @SerialName("text")
    TEXT,

    @SerialName("system")
    SYSTEM,
}
