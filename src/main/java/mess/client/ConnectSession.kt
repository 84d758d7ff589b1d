package mess.client

import kotlin.jvm.internal.Ref
import mess.shared.WsEvent

/**
 * Runs once the realtime connection is up: publishes the event sender, marks the connection
 * online, resets the reconnect backoff and refreshes everything.
 */
class ConnectSession(private val store: ChatStore, private val backoff: Ref.LongRef) {

    suspend fun run(send: suspend (WsEvent) -> Unit) {
        // Set before ONLINE, so code reacting to ONLINE already finds the sender.
        store.sendEvent = send
        store._connection.value = ConnectionState.ONLINE
        // Backoff restarts at 1000 ms.
        backoff.element = 1000L
        store.refreshAll()
    }
}
