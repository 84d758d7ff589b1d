package mess.client

import mess.shared.WsEvent

/** Forwards a realtime server event to the store. */
class WsEventHandler(private val store: ChatStore) {
     /**
      * Suspends until the store finishes handling; errors from handle reach the caller.
      */
     suspend operator fun invoke(event: WsEvent) {
         store.handle(event)
     }
}
