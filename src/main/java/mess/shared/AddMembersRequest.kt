/*
 * Serializable request body holding a list of user ids, which nothing here checks for emptiness or
 * duplicates.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable data class AddMembersRequest(val userIds: List<Long>)
