/*
 * Group member roles, serialized under the lowercase names given by SerialName.
 */
package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Роль участника группы. */
@Serializable
enum class MemberRole {
    @SerialName("owner") OWNER,
    @SerialName("admin") ADMIN,
    @SerialName("member") MEMBER,
}
