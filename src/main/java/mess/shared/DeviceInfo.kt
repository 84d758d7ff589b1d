package mess.shared

import kotlinx.serialization.Serializable

/** The device a session is opened from. */
@Serializable
data class DeviceInfo(val name: String, val platform: String)
