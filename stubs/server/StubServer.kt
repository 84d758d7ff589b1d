// Stand-in for the Mess server: a small in-memory ktor server on 127.0.0.1 for tests and local
// runs, not the real server. This file holds its settings, start/stop, error answers and main().
package mess.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.application.log
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondOutputStream
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class StubConfig(
    val port: Int = 0, // 0 = any free port
    val adminLogin: String = "admin",
    val adminPassword: String = "admin-pass",
    val adminName: String = "Admin",
    val accessTtlMillis: Long = 15 * 60_000,
    val releasesDir: File? = null,
    val googleClientId: String? = null,
    val fileTtlDays: Int = 7,
)

internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

@Serializable
internal class ErrorBody(val code: String, val message: String)

class StubServer(val config: StubConfig = StubConfig()) {
    private val hub = Hub(config)
    /** Names this server's data; clients drop their caches when it changes. */
    private val instance = randomToken(9)
    private var server: EmbeddedServer<*, *>? = null

    var port: Int = 0
        private set
    val url: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1 and returns once the server listens. */
    fun start(): StubServer {
        val server = embeddedServer(CIO, port = config.port, host = "127.0.0.1") { module() }.start(wait = false)
        port = runBlocking { server.engine.resolvedConnectors().first().port }
        this.server = server
        return this
    }

    fun stop() {
        server?.stop(0, 1_000)
        server = null
    }

    /** Revokes every session of [login] and closes its event sockets. */
    fun revokeSessions(login: String) = hub.revokeSessions(login)

    private fun Application.module() {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        install(createApplicationPlugin("MessStub") {
            onCall { call -> call.response.header("X-Instance", instance) }
            on(CallFailed) { call, cause ->
                val fail = when (cause) {
                    is Fail -> cause
                    is BadRequestException, is SerializationException -> Fail(HttpStatusCode.BadRequest, "bad_request", cause.message ?: "Bad request")
                    else -> Fail(HttpStatusCode.InternalServerError, "internal", cause.toString()).also { call.application.log.error("Failed", cause) }
                }
                if (fail.code == "unauthorized") call.response.header(HttpHeaders.WWWAuthenticate, "Bearer")
                call.respond(fail.status, ErrorBody(fail.code, fail.message ?: fail.code))
            }
        })
        routing { routes(hub, config) }
    }
}

/** The Bearer token of the request, if any. */
internal fun ApplicationCall.bearer(): String? =
    request.header(HttpHeaders.Authorization)?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

/**
 * Answers [size] bytes of content, or the part a "Range: bytes=from-to" header asks for (206);
 * [open] gives a stream positioned at a byte offset.
 */
internal suspend fun ApplicationCall.respondRanged(size: Long, type: ContentType, open: (from: Long) -> InputStream) {
    var (from, to) = 0L to size - 1
    var status = HttpStatusCode.OK
    val range = request.header(HttpHeaders.Range)?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    if (range != null) {
        val (start, end) = range.destructured
        if (start.isEmpty()) from = maxOf(0, size - (end.toLongOrNull() ?: 0)) else {
            from = start.toLong()
            end.toLongOrNull()?.let { to = minOf(it, size - 1) }
        }
        if (from < 0 || from > to) {
            response.header(HttpHeaders.ContentRange, "bytes */$size")
            fail(HttpStatusCode.RequestedRangeNotSatisfiable, "bad_range", "The range is outside the content")
        }
        response.header(HttpHeaders.ContentRange, "bytes $from-$to/$size")
        status = HttpStatusCode.PartialContent
    }
    response.header(HttpHeaders.AcceptRanges, "bytes")
    respondOutputStream(type, status, to - from + 1) {
        open(from).use { input ->
            val buffer = ByteArray(64 * 1024)
            var left = to - from + 1
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                write(buffer, 0, n)
                left -= n
            }
        }
    }
}

/**
 * Runs the stand-in alone. Settings: mess.stub.port / MESS_STUB_PORT (8080), mess.stub.admin /
 * MESS_STUB_ADMIN ("login:password"), mess.stub.releases / MESS_STUB_RELEASES (a folder),
 * mess.stub.google / MESS_STUB_GOOGLE_CLIENT_ID.
 */
fun main() {
    fun setting(property: String, env: String): String? = System.getProperty(property) ?: System.getenv(env)
    val admin = (setting("mess.stub.admin", "MESS_STUB_ADMIN") ?: "admin:admin-pass").split(":", limit = 2)
    val server = StubServer(
        StubConfig(
            port = setting("mess.stub.port", "MESS_STUB_PORT")?.toInt() ?: 8080,
            adminLogin = admin[0],
            adminPassword = admin.getOrElse(1) { "admin-pass" },
            releasesDir = setting("mess.stub.releases", "MESS_STUB_RELEASES")?.let(::File),
            googleClientId = setting("mess.stub.google", "MESS_STUB_GOOGLE_CLIENT_ID"),
        ),
    ).start()
    println("Mess stub server: ${server.url}")
    Thread.currentThread().join()
}
