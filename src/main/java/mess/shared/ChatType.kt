package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Вид чата: личный, группа или «Избранное». */
@Serializable
enum class ChatType {
    @SerialName("direct") DIRECT,
    @SerialName("group") GROUP,
    @SerialName("saved") SAVED,
}
