package mess.shared

import kotlinx.serialization.Serializable

/** Đặt avatar bằng một file đã tải lên. */
@Serializable
data class SetAvatarRequest(val fileId: String)
