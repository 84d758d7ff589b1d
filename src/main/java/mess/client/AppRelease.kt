package mess.client

import kotlinx.serialization.Serializable

/**
 * One published release. A per-platform artifact that is absent is null.
 */
@Serializable
data class AppRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val date: String = "",
    val notes: String = "",
    val android: Artifact? = null,
    val windows: Artifact? = null,
)
