package mess.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import mess.client.Client
import mess.client.MemoryTokens
import mess.client.MessApi
import mess.shared.DeviceInfo
import mess.shared.InviteKind
import mess.shared.LoginRequest
import mess.shared.RegisterRequest
import mess.stubs.server.StubConfig
import mess.stubs.server.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** MainActivity under Robolectric against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(config: StubConfig = StubConfig()) {
    val server = StubServer(config).start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val app get() = rule.activity.application as MessApplication
    private val clients = mutableListOf<Client>()

    /** FileProvider keeps an authority's roots for the process, and each test's app has dirs of its own. */
    @Before fun forgetFileRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** The app's session ends before its server does, so none of its work goes on into the next test. */
    @After fun stopServer() {
        app.session.value?.let { it.scope.cancel(); it.api.close() }
        clients.forEach { it.close() }
        server.stop()
    }

    /** Another account, outside the app, driven through the client core. */
    fun account(login: String, password: String = "password1"): Client = runBlocking {
        val tokens = MemoryTokens()
        val api = MessApi(server.url, OkHttp, tokens) {}
        val me = runCatching { api.login(LoginRequest(login, password, DeviceInfo("test", "android"))) }.getOrElse {
            val code = account("admin", "admin-pass").api.createInvite(InviteKind.REGISTRATION).code
            api.register(RegisterRequest(code, login, password, login.replaceFirstChar { it.uppercase() }, DeviceInfo("test", "android")))
        }
        Client(api, me, tokens).also { clients += it }
    }

    fun type(label: String, text: String) {
        val field = rule.onNode(hasSetTextAction() and hasText(label))
        field.performTextClearance()
        field.performTextInput(text)
    }

    /** rule.waitUntil that draws a frame before each look: a state change made outside a frame waits for one, and waitUntil alone may draw none. */
    fun waitUntil(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }

    fun waitFor(text: String, substring: Boolean = false) = try {
        waitUntil { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" in\n" + rule.onRoot(useUnmergedTree = true).printToString(), e)
    }

    fun fill(login: String, password: String) {
        type("Сервер", server.url)
        type("Логин", login)
        type("Пароль", password)
        rule.onNodeWithText("Войти").performClick()
    }

    /** Signs in through the sign-in screen and waits for the chat list. */
    fun signIn(login: String, password: String = "password1") {
        fill(login, password)
        waitUntil { app.session.value != null }
    }
}
