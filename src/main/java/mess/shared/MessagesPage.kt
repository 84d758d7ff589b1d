/*
 * Wraps a serializable list of messages together with a hasMore flag.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class MessagesPage(
    val messages: List<MessageDto>,
    val hasMore: Boolean,
)
