/*
 * Runs the sign-in screen against a server configured with a Google client id and a stub Google
 * provider, whose account field decides what the Google sheet returns. Before each test the
 * account is set to Carol, and a null account stands for the user closing the sheet. The tests
 * cover a first Google sign-in that must register with an invite, a later one that goes straight
 * in, a cancelled sheet, and linking from an existing account's profile.
 */
package mess.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import mess.client.ApiError
import mess.client.describe
import mess.shared.InviteKind
import mess.stubs.google.StubGoogleProvider
import mess.stubs.server.StubConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class GoogleTest : AppTest(StubConfig(googleClientId = "web-client.test")) {
    private val store get() = app.session.value!!.store

    @Before fun google() {
        StubGoogleProvider.install(app)
        StubGoogleProvider.account = StubGoogleProvider.Account("g-1", "carol@gmail.test", "Carol G")
    }

    /**
     * The Google button is awaited after the server address is typed, then scrolled into view
     * before the click.
     */
    private fun googleButton() {
        type("Сервер", server.url)
        waitFor("Войти через Google")
        rule.onNodeWithText("Войти через Google").performScrollTo().performClick()
    }

    @Test fun aNewGoogleAccountSignsUpThenSignsIn() {
        // A new Google identity registers with an invite code, made here by admin.
        val code = runBlocking { account("admin", "admin-pass").api.createInvite(InviteKind.REGISTRATION).code }
        googleButton()
        waitFor("Новый аккаунт для carol@gmail.test")
        rule.onNodeWithText("Carol G").assertExists()
        type("Код приглашения", code)
        type("Логин", "carol")
        rule.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        waitUntil { app.session.value != null }
        // The new account takes its email and display name from the Google account.
        assertEquals("carol@gmail.test", store.me.googleEmail)
        assertEquals("Carol G", store.me.displayName)
        app.logout()
        waitUntil { app.session.value == null }
        // After logout the same Google account signs in without the form.
        googleButton()
        waitUntil { app.session.value != null }
        assertEquals("carol", store.me.login)
        // The cast fails unless the refusal is an ApiError, and describe gives the text that is
        // compared.
        val refused = runCatching { runBlocking { store.unlinkGoogle() } }.exceptionOrNull() as ApiError
        assertEquals("Аккаунт входит только через Google, отвязать нельзя", describe(refused))
    }

    @Test fun closingTheSheetIsSilent() {
        StubGoogleProvider.account = null
        googleButton()
        rule.waitForIdle()
        // The idle waits around the pause let any late result settle. Afterwards there must be no
        // session, no sign-up form and no error text.
        Thread.sleep(500)
        rule.waitForIdle()
        assertNull(app.session.value)
        rule.onNodeWithText("Новый аккаунт", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Google sign-in cancelled").assertDoesNotExist()
    }

    @Test fun linkAndUnlinkInMyProfile() {
        signIn("admin", "admin-pass")
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Мой профиль").performClick()
        waitFor("Связать с Google")
        rule.onNodeWithText("Связать с Google").performScrollTo().performClick()
        waitUntil { store.me.googleEmail == "carol@gmail.test" }
        waitFor("Отвязать Google")
        rule.onNodeWithText("Отвязать Google").performScrollTo().performClick()
        waitUntil { store.me.googleEmail == null }
    }
}
