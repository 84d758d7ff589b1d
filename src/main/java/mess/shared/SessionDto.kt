package mess.shared

import kotlinx.serialization.Serializable

/** Một phiên đăng nhập (thiết bị). */
@Serializable
data class SessionDto(
    val id: Long,
    val deviceName: String,
    val platform: String,
    val createdAt: Long,
    val lastSeenAt: Long,
    /** true nếu là chính phiên đang thực hiện request này. */
    val current: Boolean,
)
