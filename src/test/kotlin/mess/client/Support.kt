package mess.client

import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.DeviceInfo
import mess.shared.InviteKind
import mess.shared.LoginRequest
import mess.shared.RegisterRequest
import mess.shared.SendMessageRequest
import mess.shared.UserDto
import mess.stubs.server.StubConfig
import mess.stubs.server.StubServer
import org.junit.After

/** TokenStore and ChatCache in memory, as AndroidTokenStore and AndroidChatCache keep them on disk. */
class MemoryTokens : TokenStore {
    @Volatile var session: StoredSession? = null
    override fun load() = session
    override fun save(session: StoredSession) { this.session = session }
    override fun clear() { session = null }
}

class MemoryCache : ChatCache {
    @Volatile var snapshot: String? = null
    override suspend fun read() = snapshot
    override suspend fun write(snapshot: String) { this.snapshot = snapshot }
}

/** One signed-in client, joined as MessApplication.start joins it. */
class Client(val api: MessApi, val me: UserDto, val tokens: MemoryTokens, val cache: MemoryCache = MemoryCache()) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile var authLost = false
    val store by lazy { ChatStore(api, me, scope, cache).also { it.start() } }
    fun online() = eventually { store.connection.value == ConnectionState.ONLINE }
    fun close() { scope.cancel(); api.close() }
}

/** Starts the server stand-in on 127.0.0.1 for each test; helpers sign accounts in. */
abstract class ServerTest(config: StubConfig = StubConfig()) {
    val server = StubServer(config).start()
    private val clients = mutableListOf<Client>()
    val device = DeviceInfo("test", "android")

    @After fun stopAll() {
        clients.forEach { it.close() }
        server.stop()
    }

    fun newApi(tokens: MemoryTokens, onLost: () -> Unit = {}) = MessApi(server.url, OkHttp, tokens, onLost)

    private fun signIn(block: suspend (MessApi) -> UserDto): Client = runBlocking {
        val tokens = MemoryTokens()
        lateinit var client: Client
        val api = newApi(tokens) { client.authLost = true }
        client = Client(api, block(api), tokens)
        client.also { clients += it }
    }

    fun login(login: String, password: String) = signIn { it.login(LoginRequest(login, password, device)) }

    fun admin() = login("admin", "admin-pass")

    /** Registers a new account with a code the admin makes. */
    fun register(login: String, name: String = login.replaceFirstChar { it.uppercase() }): Client {
        val code = runBlocking { admin().api.createInvite(InviteKind.REGISTRATION).code }
        return signIn { it.register(RegisterRequest(code, login, "password1", name, device)) }
    }
}

/** Makes [a] and [b] contacts and returns their direct chat's id. */
fun direct(a: Client, b: Client): Long = runBlocking {
    b.api.acceptContact(a.api.createInvite(InviteKind.CONTACT).code)
    a.api.createChat(CreateChatRequest(ChatType.DIRECT, listOf(b.me.id))).id
}

/** Sends [text] to [chatId] straight through the API. */
fun Client.say(chatId: Long, text: String) =
    runBlocking { api.send(chatId, SendMessageRequest(java.util.UUID.randomUUID().toString(), text)) }

/** Polls [get] until it gives a value (a throw counts as none), for at most 10 s. */
fun <T : Any> await(get: () -> T?): T = runBlocking {
    withTimeout(10.seconds) {
        var value: T? = null
        while (value == null) { value = runCatching(get).getOrNull(); if (value == null) delay(50) }
        value
    }
}

fun eventually(check: () -> Boolean) { await { check().takeIf { it } } }

fun tempDir(): File = kotlin.io.path.createTempDirectory("mess").toFile()

/** An UploadSource over bytes in memory; its first [failures] reads throw. */
class Bytes(override val name: String, val data: ByteArray, override val mime: String = "application/octet-stream", var failures: Int = 0) : UploadSource {
    override val size get() = data.size.toLong()
    override suspend fun read(offset: Long, length: Int): ByteArray {
        if (failures > 0) { failures--; error("read failed") }
        return data.copyOfRange(offset.toInt(), offset.toInt() + length)
    }
    override suspend fun preview() = if (mime.startsWith("image/")) Preview(byteArrayOf(1, 2, 3), 40, 30) else null
}

fun <T> CoroutineScope.launchCollect(flow: kotlinx.coroutines.flow.Flow<T>, block: (T) -> Unit) =
    launch { flow.collect { block(it) } }
