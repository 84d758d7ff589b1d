package mess.client

/**
 * A readable blob to upload, read in pieces by offset.
 */
interface UploadSource {
    val name: String
    val mime: String
    /**
     * Total byte count; reads take offsets below this and may return fewer bytes than requested.
     */
    val size: Long

    /** Read up to [length] bytes starting at [offset]. */
    suspend fun read(offset: Long, length: Int): ByteArray

    /** Optional preview; none by default. */
    suspend fun preview(): Preview? = null

    /** Optional precomputed SHA-256; none by default. */
    suspend fun sha256(): String? = null
}
