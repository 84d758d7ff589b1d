/*
 * Sign-in screen that keeps every form field in local state and hands each network step to
 * MessApplication. Two layouts share those fields. One is plain login or invite registration. The
 * other is a Google signup form, shown once googleSignIn returns a GoogleSignup. Every action runs
 * through attempt, which sets busy to disable the buttons, clears the error, and shows any
 * exception as text except GoogleCancelled.
 */
package mess.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import mess.android.GoogleCancelled
import mess.android.MessApplication
import mess.android.googleCredential
import mess.client.GoogleSignup
import mess.client.describe
import mess.shared.GoogleConfigDto
import mess.ui.LocalTg

/** Sign in with a login and password, register with an invite code, or go through Google. */
@Composable
fun SignInScreen(app: MessApplication) {
    val colors = LocalTg.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the application's default server; each edit refetches the Google config.
    var server by remember { mutableStateOf(app.defaultServer) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var registering by remember { mutableStateOf(false) }
    var signup by remember { mutableStateOf<GoogleSignup?>(null) }
    var google by remember { mutableStateOf(GoogleConfigDto()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Re-runs on every server edit; the Google button shows only when the returned config has a
    // web client id.
    LaunchedEffect(server) { google = app.googleConfig(server) }

    // busy and error change before the launch, so buttons disable at once. finally clears busy
    // whether the block succeeds, fails or is cancelled.
    fun attempt(block: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            // A GoogleCancelled exception is swallowed without an error text; every other
            // Exception is shown through describe.
            try {
                block()
            } catch (_: GoogleCancelled) {
            } catch (e: Exception) {
                error = describe(e)
            } finally {
                busy = false
            }
        }
    }

    @Composable
    fun Field(value: String, label: String, secret: Boolean = false, onChange: (String) -> Unit) = OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )

    Column(Modifier.fillMaxSize().background(colors.panel).verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text("Mess", color = colors.panelText, style = TextStyle(fontSize = 28.sp))
        Field(server, "Сервер") { server = it }
        // Copied to a local so the smart cast to non-null holds inside the lambdas below.
        val pending = signup
        if (pending != null) {
            Text("Новый аккаунт для ${pending.email}", Modifier.padding(top = 12.dp), color = colors.secondaryText)
            Field(invite, "Код приглашения") { invite = it }
            Field(login, "Логин") { login = it }
            Field(name, "Имя") { name = it }
            // Google registration sends the signup ticket with the trimmed invite, login and name;
            // no password is asked for.
            Button({ attempt { app.registerWithGoogle(server, pending.ticket, invite.trim(), login.trim(), name.trim()) } },
                Modifier.fillMaxWidth().padding(top = 16.dp), enabled = !busy) { Text("Зарегистрироваться") }
            // Cancel drops the signup and returns to the plain form with the fields as they were.
            TextButton({ signup = null }) { Text("Отмена") }
        } else {
            Field(login, "Логин") { login = it }
            if (registering) {
                Field(name, "Имя") { name = it }
                Field(invite, "Код приглашения") { invite = it }
            }
            Field(password, "Пароль", secret = true) { password = it }
            Button(
                {
                    attempt {
                        // Login, name and invite are trimmed, but the password is sent exactly as
                        // typed.
                        if (registering) app.register(server, invite.trim(), login.trim(), name.trim(), password)
                        else app.login(server, login.trim(), password)
                    }
                },
                Modifier.fillMaxWidth().padding(top = 16.dp), enabled = !busy,
            ) { Text(if (registering) "Зарегистрироваться" else "Войти") }
            // Switching between sign-in and registration also clears a stale error.
            TextButton({ registering = !registering; error = null }) {
                Text(if (registering) "У меня уже есть аккаунт" else "Регистрация по коду приглашения")
            }
            val clientId = google.webClientId
            if (clientId != null) {
                OutlinedButton(
                    {
                        attempt {
                            // googleSignIn gets a lambda that fetches the credential. A non-null
                            // result means the server wants a signup, so the signup form appears
                            // with the name field prefilled.
                            app.googleSignIn(server) { googleCredential(context, clientId) }?.let {
                                signup = it
                                name = it.name
                            }
                        }
                    },
                    Modifier.fillMaxWidth(), enabled = !busy,
                ) { Text("Войти через Google") }
            }
        }
        // The error line sits under whichever form is showing.
        error?.let { Text(it, Modifier.padding(top = 12.dp), color = Color(0xFFD32F2F)) }
    }
}
