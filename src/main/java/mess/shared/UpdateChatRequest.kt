/*
 * Serializable request body carrying the single new title string for a chat.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class UpdateChatRequest(val title: String)
