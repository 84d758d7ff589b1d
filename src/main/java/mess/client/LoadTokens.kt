package mess.client

import io.ktor.client.plugins.auth.providers.BearerTokens

/** Ktor bearer "load tokens" hook: the stored session's tokens, or null when none is stored. */
internal class LoadTokens(private val api: MessApi) {
    suspend operator fun invoke(): BearerTokens? {
        // Null tells Ktor no tokens are available yet.
        val session = api.tokens.load() ?: return null
        return BearerTokens(session.accessToken, session.refreshToken)
    }
}
