package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Phân loại nội dung chia sẻ. */
@Serializable
enum class SharedKind {
    /**
     * Wire values come from SerialName, so renaming constants keeps JSON compatible.
     */
    @SerialName("media")
    MEDIA,

    @SerialName("files")
    FILES,

    @SerialName("links")
    LINKS,
}
