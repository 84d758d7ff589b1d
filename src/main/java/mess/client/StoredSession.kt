/*
 * Serializable record of a signed-in session: server URL, access and refresh tokens, and user.
 */
package mess.client

import kotlinx.serialization.Serializable
import mess.shared.UserDto

@Serializable
data class StoredSession(
    val serverUrl: String,
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
)
