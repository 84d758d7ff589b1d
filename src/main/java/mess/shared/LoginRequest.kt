package mess.shared

import kotlinx.serialization.Serializable

/**
 * Payloads that omit googleTicket still decode, because the field defaults to null.
 */
@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val device: DeviceInfo,
    /** Тикет Google-входа; null, если не передан. */
    val googleTicket: String? = null,
)
