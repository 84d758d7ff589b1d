package mess.client

/**
 * Persistence for a serialized snapshot of the Chats list.
 */
interface ChatCache {
    /**
     * Callers must handle a null result; the type allows no snapshot.
     */
    suspend fun read(): String?
    suspend fun write(snapshot: String)
}
