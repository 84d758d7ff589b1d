package mess.android

import android.app.Application
import android.content.Intent

import androidx.core.content.FileProvider

import io.ktor.client.engine.okhttp.OkHttp

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import mess.client.ChatStore
import mess.client.GoogleOutcome
import mess.client.GoogleSignup
import mess.client.MessApi
import mess.client.Servers
import mess.client.Updater
import mess.shared.DeviceInfo
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.GoogleRegisterRequest
import mess.shared.LoginRequest
import mess.shared.RegisterRequest
import mess.shared.UserDto

class MessApplication : Application() {

    private val appScope = MainScope()

    private lateinit var tokens: AndroidTokenStore

    /** The chat open on screen, null when none is. */
    @Volatile var visibleChatId: Long? = null

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** Where to point the login screen's server field: where you last signed in. */
    val defaultServer: String
        get() = tokens.load()?.serverUrl?.let(Servers::current) ?: DEFAULT_SERVER

    override fun onCreate() {
        super.onCreate()
        // Must run before anything reads defaultServer or builds a client, which both use tokens.
        tokens = AndroidTokenStore(this)
        Notifications.createChannels(this)
        // A stored sign-in resumes the session without asking the server to log in again.
        tokens.load()?.let { stored ->
            start(newApi(Servers.current(stored.serverUrl)), stored.user)
        }
    }

    suspend fun login(server: String, username: String, password: String, googleTicket: String? = null) {
        val api = newApi(server)
        // Until start() hands the client to a session nothing else closes it, so every failure,
        // cancellation included, closes it here.
        val me = try {
            api.login(LoginRequest(username, password, device(), googleTicket))
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        start(api, me)
    }

    suspend fun register(server: String, inviteCode: String, username: String, displayName: String, password: String) {
        val api = newApi(server)
        val me = try {
            api.register(RegisterRequest(inviteCode, username, password, displayName, device()))
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        start(api, me)
    }

    /** The server's Google sign-in settings; defaults if it can't be asked. */
    suspend fun googleConfig(server: String): GoogleConfigDto {
        val api = newApi(server)
        return try {
            api.googleConfig()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            GoogleConfigDto()
        } finally {
            api.close()
        }
    }

    /**
     * Run a Google sign-in.
     *
     * [credential] gets handed the server's config and returns the credential of
     * the account the user picked.
     *
     * Returns the signup form to show next if this Google account has no account
     * yet, and logs straight in otherwise.
     */
    suspend fun googleSignIn(
        server: String,
        credential: suspend (GoogleConfigDto) -> GoogleCredential,
    ): GoogleSignup? {
        val api = newApi(server)
        val outcome = try {
            val config = api.googleConfig()
            api.googleLogin(credential(config), device())
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        return when (outcome) {
            is GoogleOutcome.SignedIn -> {
                start(api, outcome.user)
                null
            }
            is GoogleOutcome.Signup -> {
                // No session owns this client yet; finishing the signup opens a new one.
                api.close()
                outcome.signup
            }
        }
    }

    /** Finish a signup the user started from a Google sign-in. */
    suspend fun registerWithGoogle(
        server: String,
        ticket: String,
        inviteCode: String,
        username: String,
        displayName: String,
    ) {
        val api = newApi(server)
        val me = try {
            api.googleRegister(GoogleRegisterRequest(ticket, inviteCode, username, displayName, device()))
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        start(api, me)
    }

    fun logout() {
        val session = _session.value ?: return
        appScope.launch {
            // Best effort: the device is forgotten whether or not the server heard.
            runCatching { session.api.logout() }
            // Ending first cancels the session's scope, so no chat-store work can write the cache
            // after it is deleted.
            end(session)
            // Nothing left on the device that could be read back into the chat.
            session.cache.delete()
        }
    }

    private fun start(api: MessApi, me: UserDto) {
        // A SupervisorJob keeps one failing child, such as an update check, from cancelling the
        // chat store.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val cache = AndroidChatCache(this, api.serverUrl, me.id)
        val chatStore = ChatStore(api, me, scope, cache)
        chatStore.start()
        val updater = Updater(api, BuildConfig.VERSION_CODE, { it.android }, File(cacheDir, "updates"), scope)
        updater.startChecking()
        Notifications.watch(this, chatStore, scope)
        _session.value = Session(api, chatStore, updater, scope, cache)
        // Delete leftover cache-N.json files from the files directory.
        filesDir.listFiles { f -> f.name.matches(Regex("cache-\\d+\\.json")) }?.forEach { it.delete() }
    }

    private fun end(session: Session) {
        // Only the session still published is torn down, so a late logout or auth-loss call for a
        // replaced session leaves the newer one running.
        if (_session.value !== session) return
        session.scope.cancel()
        session.api.close()
        _session.value = null
    }

    /** Ends the session of this client when it loses its authentication. */
    private fun newApi(server: String): MessApi {
        // Declared before it is assigned so the auth-loss callback can compare sessions against
        // this exact client.
        lateinit var api: MessApi
        api = MessApi(
            server.trim().trimEnd('/'),
            OkHttp,
            tokens,
            {
                // Hops onto the main scope, so ending a session never runs on whatever thread
                // raised the callback.
                appScope.launch {
                    // Only a session built on this client ends; a client from a failed or pending
                    // sign-in losing auth leaves the current session alone.
                    _session.value?.takeIf { it.api === api }?.let(::end)
                }
            },
        )
        return api
    }

    private fun device() = DeviceInfo(deviceName(), "android")

    companion object {
        /** The server a fresh install points at. */
        const val DEFAULT_SERVER = "https://server.example"
    }

    // --- Updates --------------------------------------------------------------

    fun install(apk: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                // Started from the application context, not from an activity.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
