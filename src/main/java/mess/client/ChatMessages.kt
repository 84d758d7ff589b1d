/*
 * Serializable message list with a hasOlder flag; defaults are empty, true and zero.
 */
package mess.client

import kotlinx.serialization.Serializable
import mess.shared.MessageDto

@Serializable
data class ChatMessages(
    val items: List<MessageDto> = emptyList(),
    val hasOlder: Boolean = true,
    val cursor: Long = 0,
)
