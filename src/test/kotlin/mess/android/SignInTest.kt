/*
 * Drives the Compose sign-in and registration screens and checks what MessApplication keeps in
 * app.session and in its files directory. The tests enter fields and wait for screen text or
 * conditions through helpers inherited from AppTest. restart builds a second MessApplication over
 * the same application context, so it reads the files the first one wrote. The last three tests
 * use it to check what a fresh start finds: a saved session, a cached chat list with the server
 * stopped, and a session file it cannot read.
 */
package mess.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import mess.shared.InviteKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class SignInTest : AppTest() {
    /** The app as a new process would start it, over the same files. */
    private fun restart(): MessApplication = MessApplication().also {
        // attachBaseContext is protected in ContextWrapper, so it is reached by reflection; it
        // hands the new instance the test's application context, which gives it the same filesDir
        // as app.
        ReflectionHelpers.callInstanceMethod<Unit>(android.content.ContextWrapper::class.java, it, "attachBaseContext",
            ClassParameter.from(android.content.Context::class.java, ApplicationProvider.getApplicationContext<android.content.Context>()))
        // No framework starts this instance, so onCreate is called by hand; the assertions on
        // session.value that follow depend on it having run.
        it.onCreate()
    }

    @Test fun signInAfterAWrongPassword() {
        fill("admin", "wrong-pass")
        // Only the password is typed again; the login entered by fill stays in its field.
        waitFor("Неверный логин или пароль")
        type("Пароль", "admin-pass")
        rule.onNodeWithText("Войти").performClick()
        // The session is set some time after the click, so the test polls before dereferencing it
        // with !!.
        waitUntil { app.session.value != null }
        assertEquals("admin", app.session.value!!.store.me.login)
        waitFor("Избранное")
    }

    @Test fun registerWithAnInviteCode() {
        // The invite code comes straight from the API under the admin account, so only
        // registration runs through the screens.
        val code = runBlocking { account("admin", "admin-pass").api.createInvite(InviteKind.REGISTRATION).code }
        rule.onNodeWithText("Регистрация по коду приглашения").performClick()
        type("Сервер", server.url)
        type("Логин", "alice")
        type("Имя", "Alice")
        // The first submit uses a wrong code and expects the invite error.
        type("Код приглашения", "WRONG")
        type("Пароль", "password1")
        rule.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        waitFor("Код приглашения неверный, истёк или уже использован")
        type("Код приглашения", code)
        // With the code now right, a blank name is submitted to reach the name check before the
        // last, valid submit.
        type("Имя", " ")
        rule.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        waitFor("Укажите имя")
        type("Имя", "Alice")
        rule.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        waitUntil { app.session.value != null }
        assertEquals("Alice", app.session.value!!.store.me.displayName)
    }

    @Test fun theSessionResumesAfterARestartAndLogoutForgetsIt() {
        signIn("admin", "admin-pass")
        // session.json can appear after the session does, so the restart waits for the file.
        waitUntil { File(app.filesDir, "session.json").exists() }
        val again = restart()
        val resumed = again.session.value
        assertNotNull(resumed)
        waitUntil { resumed!!.store.chats.value.isNotEmpty() }
        // defaultServer on the restarted instance is taken from the resumed session.
        assertEquals(server.url, again.defaultServer)

        // The menu and logout act on the screen of app, the first instance, not on again.
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Выйти").performClick()
        waitFor("Войти")
        assertNull(app.session.value)
        // A restart after logout finds no session only once the file is gone, hence the wait.
        waitUntil { !File(app.filesDir, "session.json").exists() }
        assertNull(restart().session.value)
    }

    @Test fun aRevokedSessionEnds() {
        signIn("admin", "admin-pass")
        waitFor("Избранное")
        server.revokeSessions("admin")
        waitFor("Войти")
        assertNull(app.session.value)
    }

    @Test fun theCachedListShowsAtStartWithoutTheServer() {
        signIn("admin", "admin-pass")
        // The wait ends when a cache-*.json file contains the quoted word saved, which the test
        // takes as the chat list having been cached.
        waitUntil { app.filesDir.listFiles()!!.any { it.name.startsWith("cache-") && it.name.endsWith(".json") && it.readText().contains("\"saved\"") } }
        // With the server stopped, chats on the restarted store can come only from that cache.
        server.stop()
        val offline = restart().session.value!!.store
        waitUntil { offline.chats.value.isNotEmpty() }
    }

    @Test fun anUnreadableOldSessionFileDoesNotStopTheStart() {
        // These 40 bytes are not a session the app can read; the restart must still complete and
        // leave session.value null.
        File(app.filesDir, "session.bin").writeBytes(ByteArray(40) { it.toByte() })
        assertNull(restart().session.value)
    }
}
