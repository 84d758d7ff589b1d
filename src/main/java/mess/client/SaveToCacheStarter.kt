package mess.client

/**
 * Runs the store's continuous cache saving.
 */
class SaveToCacheStarter(
    private val store: ChatStore
) {
    /**
     * Returns only once saveToCacheContinuously returns or throws.
     */
    suspend fun run() {
        store.saveToCacheContinuously()
    }
}
