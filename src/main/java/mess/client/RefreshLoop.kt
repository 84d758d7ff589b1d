package mess.client

/** Refreshes everything on each refresh request; failures are ignored. */
class RefreshLoop(private val store: ChatStore) {
    suspend fun run() {
        // Ends when refreshRequests runs out; a failed refresh never stops the loop.
        for (signal in store.refreshRequests) try {
            store.refreshAll()
        } catch (e: Throwable) {
        }
    }
}
