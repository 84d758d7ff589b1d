/*
 * Two-value health status, serialized as the lowercase strings "ok" and "degraded" rather than the
 * constant names.
 */
package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class HealthStatus {
    @SerialName("ok") OK,
    @SerialName("degraded") DEGRADED,
}
