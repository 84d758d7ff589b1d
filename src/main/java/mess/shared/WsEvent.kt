package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Realtime events sent over the WebSocket.
 *
 * Serialized polymorphically: each member is identified on the wire by its
 * `@SerialName` discriminator. Those discriminators and the field names form
 * the wire format, so changing them changes the protocol.
 */
@Serializable
sealed interface WsEvent {

    /** There is something new in [chatId], up to [lastSeq]. */
    @Serializable
    @SerialName("chat.updated")
    data class ChatUpdated(val chatId: Long, val lastSeq: Long) : WsEvent

    /** [userId] has read [chatId] up through [seq]. */
    @Serializable
    @SerialName("chat.read")
    data class ChatRead(val chatId: Long, val userId: Long, val seq: Long) : WsEvent

    /** [userId]'s presence changed. `lastSeenAt` is optional and defaults to null. */
    @Serializable
    @SerialName("presence")
    data class Presence(
        val userId: Long,
        val online: Boolean,
        val lastSeenAt: Long? = null,
    ) : WsEvent

    /** A peer is composing in [chatId]. [userId] defaults to 0 when absent. */
    @Serializable
    @SerialName("typing")
    data class Typing(val chatId: Long, val userId: Long = 0) : WsEvent

    /** [chatId] was removed. */
    @Serializable
    @SerialName("chat.removed")
    data class ChatRemoved(val chatId: Long) : WsEvent
}
