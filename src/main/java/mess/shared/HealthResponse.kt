/*
 * Serializable health report holding an overall status, a version string and a map of named
 * boolean check results.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
public data class HealthResponse(
    val status: HealthStatus,
    val version: String,
    val checks: Map<String, Boolean>,
)
