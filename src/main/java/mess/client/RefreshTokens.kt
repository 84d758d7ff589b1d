package mess.client

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

/** Ktor bearer "refresh" hook: refreshes with the old refresh token, marking the request as a refresh request. */
internal class RefreshTokens(private val api: MessApi) {
    /**
     * With no old tokens, null is passed on; the marker stops recursive refresh.
     */
    suspend operator fun invoke(params: RefreshTokensParams): BearerTokens? =
        api.refresh(params.oldTokens?.refreshToken) { with(params) { markAsRefreshTokenRequest() } }
}
