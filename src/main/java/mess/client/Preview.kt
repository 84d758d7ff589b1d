/*
 * Holds optional JPEG bytes, width, height and duration in milliseconds, each of which may be
 * null.
 */
package mess.client

class Preview(
    val jpeg: ByteArray?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long? = null,
)
