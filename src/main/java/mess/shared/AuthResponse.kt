/*
 * Serializable response holding an access token with its expiry as a Long, a refresh token and a
 * UserDto.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable data class AuthResponse(val accessToken: String, val accessTokenExpiresAt: Long, val refreshToken: String, val user: UserDto)
