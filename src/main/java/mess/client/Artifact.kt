package mess.client

import kotlinx.serialization.Serializable

/** One published build artifact (file name + size + sha256). */
@Serializable
data class Artifact(
    val file: String,
    val size: Long,
    val sha256: String,
)
