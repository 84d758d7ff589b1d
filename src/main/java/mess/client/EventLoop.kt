package mess.client

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import mess.shared.WsEvent

/**
 * Runs one WebSocket session: hands [onOpen] a sender that writes each [WsEvent] as a JSON text frame,
 * then decodes inbound text frames and passes every event that parses to [onEvent]. Other frames and
 * undecodable text are skipped. Returns when the incoming channel closes.
 */
internal suspend fun DefaultClientWebSocketSession.eventLoop(
    json: Json,
    onOpen: suspend (send: suspend (WsEvent) -> Unit) -> Unit,
    onEvent: suspend (WsEvent) -> Unit,
) {
    // onOpen must return before any inbound frame is read or delivered.
    onOpen { event -> send(Frame.Text(json.encodeToString(WsEvent.serializer(), event))) }
    for (frame in incoming) {
        val text = (frame as? Frame.Text)?.readText() ?: continue
        // Undecodable text is dropped instead of throwing and closing the session.
        val event = runCatching { json.decodeFromString(WsEvent.serializer(), text) }.getOrNull() ?: continue
        onEvent(event)
    }
}
