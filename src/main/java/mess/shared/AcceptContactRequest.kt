/*
 * Serializable request body that carries a single code string.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable data class AcceptContactRequest(val code: String)
