package mess.client

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Thumbnail-bytes cache: bytes by fileId with in-flight dedup and a byte
 * budget. Least recently used entries are evicted once the budget is exceeded.
 */
class Thumbnails(
    private val api: MessApi,
    private val maxBytes: Long = 32L * 1024 * 1024,
) {
    private val lock = Mutex()
    /**
     * accessOrder is true, so iteration runs from least to most recently used and the eviction
     * loop below drops the oldest entries first.
     */
    private val cache = LinkedHashMap<String, ByteArray>(64, 0.75f, true)
    private val inFlight = mutableMapOf<String, CompletableDeferred<ByteArray?>>()
    private var cachedBytes = 0L

    suspend fun get(fileId: String): ByteArray? {
        val owner: CompletableDeferred<ByteArray?>
        var owns = false
        lock.withLock {
            cache[fileId]?.let { return it }
            owner = inFlight[fileId] ?: CompletableDeferred<ByteArray?>().also {
                inFlight[fileId] = it
                owns = true
            }
        }
        // Another caller is already fetching this id, so share its result, including null on
        // failure.
        if (!owns) return owner.await()
        // Any failure becomes null and is never cached, so a later get retries.
        val bytes = runCatching { api.bytes(fileId) }.getOrNull()
        // Not cancellable, so a caller cancelled while waiting for the lock still clears its entry
        // and completes it for the waiters.
        withContext(NonCancellable) { lock.withLock {
            inFlight.remove(fileId)
            if (bytes != null) {
                cache[fileId] = bytes
                cachedBytes += bytes.size
                val oldestFirst = cache.entries.iterator()
                // An entry larger than maxBytes evicts everything, itself included, yet is still
                // returned.
                while (cachedBytes > maxBytes && oldestFirst.hasNext()) {
                    cachedBytes -= oldestFirst.next().value.size
                    oldestFirst.remove()
                }
            }
        } }
        // Completed after the lock is released.
        owner.complete(bytes)
        return bytes
    }
}
