/*
 * Wraps one server's REST and event-socket API over a Ktor HttpClient. Each call builds a URL
 * under /api/ and sends JSON through content negotiation. The response validator records the
 * X-Instance header and turns any status of 300 or above into ApiError. Bearer auth loads and
 * refreshes tokens through LoadTokens and RefreshTokens. Sign-in calls mark themselves anonymous,
 * save the returned session to the TokenStore and clear the Auth plugin's cached tokens, so the
 * next request reloads them. Uploads are sent in pieces from the server's received offset, then a
 * finish call carries the preview.
 */
package mess.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthCircuitBreaker
import io.ktor.client.plugins.auth.clearAuthTokens
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mess.shared.AcceptContactRequest
import mess.shared.AddMembersRequest
import mess.shared.AuthResponse
import mess.shared.ChatDto
import mess.shared.ChatSettingsRequest
import mess.shared.ContactDto
import mess.shared.CreateChatRequest
import mess.shared.CreateInviteRequest
import mess.shared.DeviceInfo
import mess.shared.FileDto
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.GoogleLoginRequest
import mess.shared.GoogleLoginResponse
import mess.shared.GoogleRegisterRequest
import mess.shared.InviteDto
import mess.shared.InviteKind
import mess.shared.LoginRequest
import mess.shared.MessageDto
import mess.shared.MessagesPage
import mess.shared.ProfileDto
import mess.shared.ReadRequest
import mess.shared.RefreshRequest
import mess.shared.RegisterRequest
import mess.shared.SendMessageRequest
import mess.shared.SetAvatarRequest
import mess.shared.SharedKind
import mess.shared.UpdateChatRequest
import mess.shared.UpdateProfileRequest
import mess.shared.UploadDto
import mess.shared.UserDto
import mess.shared.WsEvent

/**
 * HTTP + WebSocket client of one server. Tokens live in [tokens]; when the server refuses to
 * refresh them, they are forgotten and [onAuthLost] is called.
 */
class MessApi(
    val serverUrl: String,
    engine: HttpClientEngineFactory<*>,
    val tokens: TokenStore,
    private val onAuthLost: () -> Unit,
) {
    /**
     * Unknown keys are ignored, so fields the DTOs do not declare do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Id of the server's database, from the last response that named it. */
    @Volatile var serverInstance: String? = null
        private set

    private val client = HttpClient(engine) {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        install(Auth) {
            bearer {
                // Loading and refreshing go through LoadTokens and RefreshTokens, created per call
                // with this MessApi.
                loadTokens { LoadTokens(this@MessApi)() }
                refreshTokens { RefreshTokens(this@MessApi)(this) }
            }
        }
        HttpResponseValidator {
            validateResponse { response ->
                response.headers["X-Instance"]?.let { serverInstance = it }
                // Redirect statuses count as errors too, because the threshold is 300.
                if (response.status.value >= 300) throw apiError(response)
            }
        }
    }

    /**
     * Falls back field by field: a body that is unreadable or not a JSON object gives the code
     * http_<status>, such as http_502, and the status description as the message.
     */
    private suspend fun apiError(response: HttpResponse): ApiError {
        val text = runCatching { response.bodyAsText() }.getOrDefault("")
        val body = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        return ApiError(
            response.status.value,
            body?.get("code")?.jsonPrimitive?.content ?: "http_${response.status.value}",
            body?.get("message")?.jsonPrimitive?.content ?: response.status.description,
        )
    }

    private fun url(path: String) = "$serverUrl/api/$path"

    /** A request that neither carries nor refreshes tokens (sign-in and refresh itself). */
    private fun HttpRequestBuilder.anonymous() = attributes.put(AuthCircuitBreaker, Unit)

    private fun HttpRequestBuilder.jsonBody(body: Any) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /** Stores the new session's tokens and makes the client use them. */
    private fun signedIn(auth: AuthResponse): UserDto {
        // The plugin may still hold the previous session's tokens; clearing them makes the next
        // authenticated request load the ones just saved.
        tokens.save(StoredSession(serverUrl, auth.accessToken, auth.refreshToken, auth.user))
        client.clearAuthTokens()
        return auth.user
    }

    // --- Sign-in -------------------------------------------------------------

    suspend fun login(request: LoginRequest): UserDto =
        signedIn(client.post(url("auth/login")) { anonymous(); jsonBody(request) }.body())

    suspend fun register(request: RegisterRequest): UserDto =
        signedIn(client.post(url("auth/register")) { anonymous(); jsonBody(request) }.body())

    suspend fun googleConfig(): GoogleConfigDto = client.get(url("auth/google/config")) { anonymous() }.body()

    suspend fun googleLogin(credential: GoogleCredential, device: DeviceInfo): GoogleOutcome {
        val response: GoogleLoginResponse =
            client.post(url("auth/google")) { anonymous(); jsonBody(GoogleLoginRequest(credential, device)) }.body()
        // A response with auth is a finished sign-in. Otherwise the server wants a signup, and a
        // missing ticket, email or name becomes an empty string.
        response.auth?.let { return GoogleOutcome.SignedIn(signedIn(it)) }
        return GoogleOutcome.Signup(GoogleSignup(response.ticket.orEmpty(), response.email.orEmpty(), response.name.orEmpty()))
    }

    suspend fun googleRegister(request: GoogleRegisterRequest): UserDto =
        signedIn(client.post(url("auth/google/register")) { anonymous(); jsonBody(request) }.body())

    /** Called by [RefreshTokens]; null when there is nothing to refresh or the server refuses. */
    suspend fun refresh(refreshToken: String?, mark: HttpRequestBuilder.() -> Unit): BearerTokens? {
        // mark lets the caller tag the refresh request itself.
        refreshToken ?: return null
        val auth: AuthResponse = try {
            client.post(url("auth/refresh")) { mark(); jsonBody(RefreshRequest(refreshToken)) }.body()
        } catch (e: ApiError) {
            // Only 401 ends the session: tokens are cleared, onAuthLost runs and null is returned.
            // Any other status is rethrown and the tokens are kept.
            if (e.status != HttpStatusCode.Unauthorized.value) throw e
            tokens.clear()
            onAuthLost()
            return null
        }
        // Saved before returning, so the stored session holds the refresh token the server just
        // issued.
        tokens.save(StoredSession(serverUrl, auth.accessToken, auth.refreshToken, auth.user))
        return BearerTokens(auth.accessToken, auth.refreshToken)
    }

    /** Ends this device's session on the server; the stored tokens are forgotten either way. */
    suspend fun logout() {
        try {
            // If the request throws, the tokens are still cleared and the exception propagates.
            client.post(url("auth/logout"))
        } finally {
            tokens.clear()
        }
    }

    // --- Realtime ------------------------------------------------------------

    /**
     * One event-socket session. An authenticated request goes first, so that an expired access
     * token is refreshed and a revoked session fails with ApiError(401) before the socket opens.
     */
    suspend fun events(onOpen: suspend (send: suspend (WsEvent) -> Unit) -> Unit, onEvent: suspend (WsEvent) -> Unit) {
        me()
        client.webSocket(url("events").replaceFirst("http", "ws")) { eventLoop(json, onOpen, onEvent) }
    }

    // --- Profile and people --------------------------------------------------

    suspend fun me(): UserDto = client.get(url("me")).body()

    suspend fun updateProfile(request: UpdateProfileRequest): UserDto =
        client.patch(url("me")) { jsonBody(request) }.body()

    suspend fun setAvatar(fileId: String): UserDto = client.put(url("me/avatar")) { jsonBody(SetAvatarRequest(fileId)) }.body()

    suspend fun removeAvatar(): UserDto = client.delete(url("me/avatar")).body()

    suspend fun linkGoogle(credential: GoogleCredential): UserDto =
        client.post(url("me/google")) { jsonBody(credential) }.body()

    suspend fun unlinkGoogle(): UserDto = client.delete(url("me/google")).body()

    suspend fun profile(userId: Long): ProfileDto = client.get(url("users/$userId")).body()

    suspend fun contacts(): List<ContactDto> = client.get(url("contacts")).body()

    suspend fun acceptContact(code: String) {
        client.post(url("contacts/accept")) { jsonBody(AcceptContactRequest(code)) }
    }

    suspend fun createInvite(kind: InviteKind): InviteDto =
        client.post(url("invites")) { jsonBody(CreateInviteRequest(kind)) }.body()

    // --- Chats ---------------------------------------------------------------

    suspend fun chats(): List<ChatDto> = client.get(url("chats")).body()

    suspend fun createChat(request: CreateChatRequest): ChatDto = client.post(url("chats")) { jsonBody(request) }.body()

    suspend fun renameChat(chatId: Long, title: String): ChatDto =
        client.patch(url("chats/$chatId")) { jsonBody(UpdateChatRequest(title)) }.body()

    suspend fun setGroupAvatar(chatId: Long, fileId: String): ChatDto =
        client.put(url("chats/$chatId/avatar")) { jsonBody(SetAvatarRequest(fileId)) }.body()

    suspend fun addMembers(chatId: Long, userIds: List<Long>): ChatDto =
        client.post(url("chats/$chatId/members")) { jsonBody(AddMembersRequest(userIds)) }.body()

    suspend fun removeMember(chatId: Long, userId: Long) {
        client.delete(url("chats/$chatId/members/$userId"))
    }

    suspend fun chatSettings(chatId: Long, settings: ChatSettingsRequest): ChatDto =
        client.put(url("chats/$chatId/settings")) { jsonBody(settings) }.body()

    suspend fun markRead(chatId: Long, seq: Long) {
        client.post(url("chats/$chatId/read")) { jsonBody(ReadRequest(seq)) }
    }

    // --- Messages ------------------------------------------------------------

    /** The newest page, or the page just before [beforeSeq]. */
    suspend fun messagesBefore(chatId: Long, beforeSeq: Long?): MessagesPage =
        client.get(url("chats/$chatId/messages")) { parameter("before", beforeSeq) }.body()

    /** Messages created or changed after [cursor] (an updatedSeq), oldest first. */
    suspend fun messagesSince(chatId: Long, cursor: Long): MessagesPage =
        client.get(url("chats/$chatId/messages")) { parameter("since", cursor) }.body()

    /** Shared media, files or links of a chat, newest first, before [beforeSeq]. */
    suspend fun shared(chatId: Long, kind: SharedKind, beforeSeq: Long?): MessagesPage =
        client.get(url("chats/$chatId/shared")) {
            // The kind is sent as its serialized string, matching its JSON name.
            parameter("kind", json.encodeToJsonElement(SharedKind.serializer(), kind).jsonPrimitive.content)
            // Ktor's parameter skips null values, so a null beforeSeq omits the parameter and the
            // newest page is requested.
            parameter("before", beforeSeq)
        }.body()

    suspend fun send(chatId: Long, request: SendMessageRequest): MessageDto =
        client.post(url("chats/$chatId/messages")) { jsonBody(request) }.body()

    suspend fun edit(messageId: Long, text: String): MessageDto =
        client.patch(url("messages/$messageId")) { contentType(ContentType.Text.Plain); setBody(text) }.body()

    suspend fun deleteMessage(messageId: Long) {
        client.delete(url("messages/$messageId"))
    }

    suspend fun forward(messageId: Long, chatId: Long): MessageDto =
        client.post(url("messages/$messageId/forward")) { parameter("to", chatId) }.body()

    // --- Files ---------------------------------------------------------------

    /**
     * Uploads [source] in pieces, reporting (bytes sent, total) after each, then hands over its
     * preview as the thumbnail.
     */
    suspend fun upload(source: UploadSource, onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> }): FileDto {
        var upload: UploadDto = client.post(url("uploads")) {
            parameter("name", source.name)
            parameter("mime", source.mime)
            parameter("size", source.size)
        }.body()
        // Each round resumes from the server's received count. A 1,300,000-byte file sends 524288,
        // 524288 and then 251424 bytes. A zero-size file skips the loop.
        while (upload.received < upload.size) {
            // The minimum never exceeds UPLOAD_PIECE, so toInt cannot overflow.
            val piece = source.read(upload.received, minOf(UPLOAD_PIECE.toLong(), upload.size - upload.received).toInt())
            upload = client.put(url("uploads/${upload.id}")) {
                parameter("offset", upload.received)
                contentType(ContentType.Application.OctetStream)
                setBody(piece)
            }.body()
            onProgress(upload.received, upload.size)
        }
        // Without a preview, width, height and duration are omitted and an empty body is sent.
        val preview = source.preview()
        return client.post(url("uploads/${upload.id}/finish")) {
            parameter("width", preview?.width)
            parameter("height", preview?.height)
            parameter("durationMs", preview?.durationMs)
            contentType(ContentType.Application.OctetStream)
            setBody(preview?.jpeg ?: ByteArray(0))
        }.body()
    }

    suspend fun bytes(fileId: String): ByteArray = client.get(url("files/$fileId")).body()

    /** Streams a stored file to [block] with its size. */
    suspend fun download(fileId: String, block: suspend (body: ByteReadChannel, size: Long?) -> Unit) {
        // contentLength is null when the response has no length header.
        client.prepareGet(url("files/$fileId")).execute { block(it.bodyAsChannel(), it.contentLength()) }
    }

    /** Keeps a file for [days] more days, or for ever when null. */
    suspend fun extend(fileId: String, days: Int?): FileDto =
        client.post(url("files/$fileId/extend")) { parameter("days", days) }.body()

    // --- Releases ------------------------------------------------------------

    /** The newest published release, or null when there is none. */
    suspend fun latestRelease(): AppRelease? = try {
        client.get(url("releases/latest")) { anonymous() }.body()
    } catch (e: ApiError) {
        // A 404 means no release is published; other errors propagate.
        if (e.status == HttpStatusCode.NotFound.value) null else throw e
    }

    /**
     * Downloads a public release file from byte [from]; [block] gets the body and whether it
     * continues the part already saved (the server honoured the range).
     */
    suspend fun downloadPublic(file: String, from: Long, block: suspend (ByteReadChannel, append: Boolean) -> Unit) {
        client.prepareGet("$serverUrl/releases/$file") {
            anonymous()
            // A Range header is sent only when resuming. append is true only on a 206 answer; any
            // other answer carries the body from the first byte.
            if (from > 0) header(HttpHeaders.Range, "bytes=$from-")
        }.execute { block(it.bodyAsChannel(), it.status == HttpStatusCode.PartialContent) }
    }

    fun close() = client.close()

    private companion object {
        // 512 KiB, which is 524288 bytes per upload request.
        const val UPLOAD_PIECE = 512 * 1024
    }
}
