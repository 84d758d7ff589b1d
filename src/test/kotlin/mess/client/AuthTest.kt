/*
 * Checks sign-in, registration, refusal messages, token refresh, revocation and logout through
 * MessApi. Each account comes from ServerTest's helpers with MemoryTokens, so the tests can read
 * the stored session directly. failure runs one suspending call and returns describe's text for
 * the ApiError it must throw.
 */
package mess.client

import kotlinx.coroutines.runBlocking
import mess.shared.InviteKind
import mess.shared.LoginRequest
import mess.shared.RegisterRequest
import mess.stubs.server.StubConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Access tokens live one second here, so the refresh and revocation tests can outlast one with a
 * 1.5 s sleep.
 */
class AuthTest : ServerTest(StubConfig(accessTtlMillis = 1_000)) {
    /**
     * A call that succeeds gives a null exception, and a non-ApiError gives the wrong type; either
     * way the cast fails the test.
     */
    private fun failure(block: suspend () -> Unit): String =
        describe(runCatching { runBlocking { block() } }.exceptionOrNull() as ApiError)

    @Test fun signInStoresTheSession() {
        val admin = admin()
        assertTrue(admin.me.isAdmin)
        assertEquals(server.url, admin.tokens.session!!.serverUrl)
        assertEquals("admin", runBlocking { admin.api.me() }.login)
    }

    @Test fun registerWithACodeThatThenIsUsedUp() {
        val code = runBlocking { admin().api.createInvite(InviteKind.REGISTRATION).code }
        val api = newApi(MemoryTokens())
        // The first use of the code succeeds; the same code for bob is refused.
        val alice = runBlocking { api.register(RegisterRequest(code, "alice", "password1", "Alice", device)) }
        assertEquals("Alice", alice.displayName)
        assertEquals("Код приглашения неверный, истёк или уже использован",
            failure { api.register(RegisterRequest(code, "bob", "password1", "Bob", device)) })
    }

    @Test fun refusedSignInsTellWhy() {
        val api = newApi(MemoryTokens())
        assertEquals("Неверный логин или пароль", failure { api.login(LoginRequest("admin", "wrong-pass", device)) })
        val code = runBlocking { admin().api.createInvite(InviteKind.REGISTRATION).code }
        // One code serves both attempts, so this test expects a failed registration to leave the
        // code usable.
        assertEquals("Пароль должен быть не короче 8 символов", failure { api.register(RegisterRequest(code, "carol", "short", "C", device)) })
        assertEquals("Этот логин уже занят", failure { api.register(RegisterRequest(code, "admin", "password1", "C", device)) })
        // dave is an ordinary registered account, so creating an invite is refused.
        assertEquals("Это может только администратор", failure { register("dave").api.createInvite(InviteKind.REGISTRATION) })
    }

    @Test fun anExpiredAccessTokenIsRefreshed() {
        val admin = admin()
        val first = admin.tokens.session!!.accessToken
        // After the sleep the access token has expired; me() still succeeds and the stored token
        // changes, which shows a refresh ran.
        Thread.sleep(1_500)
        assertEquals("admin", runBlocking { admin.api.me() }.login)
        assertNotEquals(first, admin.tokens.session!!.accessToken)
    }

    @Test fun aRevokedSessionStopsTheStore() {
        val alice = register("alice")
        alice.online()
        server.revokeSessions("alice")
        // Revocation reaches the client through the onLost callback that signIn wires to authLost.
        eventually { alice.authLost }
        assertNull(alice.tokens.session)
        // Waits past another token lifetime to show the connection does not come back ONLINE.
        Thread.sleep(1_500)
        assertFalse(alice.store.connection.value == ConnectionState.ONLINE)
    }

    @Test fun logoutEndsTheSessionOnTheServer() {
        val alice = register("alice")
        val refresh = alice.tokens.session!!.refreshToken
        runBlocking { alice.api.logout() }
        assertNull(alice.tokens.session)
        val again = MemoryTokens()
        // A fresh MessApi given the old refresh token gets null from refresh, so logout ended it
        // on the server.
        assertNull(runBlocking { newApi(again).refresh(refresh) {} })
    }
}
