package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Invite types, serialized as lowercase tags.
 */
@Serializable
enum class InviteKind {
    /**
     * The wire tag comes from SerialName, so renaming the constant keeps serialized data readable.
     */
    @SerialName("registration")
    REGISTRATION,

    @SerialName("contact")
    CONTACT,
}
