/*
 * Serializable request payload that carries a single Long seq value.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class ReadRequest(val seq: Long)
