/*
 * Serializable record of a stored file: its size, MIME type, status, timestamps and media details;
 * fields with defaults may be missing from decoded input.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class FileDto(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String,
    val status: FileStatus,
    val createdAt: Long,
    val expiresAt: Long?,
    val ownerId: Long = 0,
    val thumbnailId: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
)
