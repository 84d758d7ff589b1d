/*
 * Contract for saving, loading back and clearing one stored session.
 */
package mess.client

interface TokenStore {
    fun load(): StoredSession?
    fun save(session: StoredSession)
    fun clear()
}
