// Stand-in for the Mess server's HTTP and WebSocket routes, as mess.client.MessApi calls them:
// not the real server. Each route checks the caller and hands the work to Hub.
package mess.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.launch
import mess.client.AppRelease
import mess.shared.*

private val SessionKey = AttributeKey<Session>("session")

private fun ApplicationCall.text(name: String): String = parameters[name] ?: bad("bad_request", "Missing $name")
private fun ApplicationCall.long(name: String): Long = text(name).toLongOrNull() ?: bad("bad_request", "$name is not a number")
private fun ApplicationCall.optionalLong(name: String): Long? = parameters[name]?.let { long(name) }

internal fun Route.routes(hub: Hub, config: StubConfig) {
    fun ApplicationCall.uid(): Long = hub.authenticate(bearer()).userId

    route("/api") {
        // --- Public: sign-in and releases ---
        post("/auth/login") { call.respond(hub.login(call.receive())) }
        post("/auth/register") { call.respond(hub.register(call.receive())) }
        post("/auth/refresh") { call.respond(hub.refresh(call.receive<RefreshRequest>().refreshToken)) }
        get("/auth/google/config") { call.respond(GoogleConfigDto(config.googleClientId)) }
        post("/auth/google") { call.respond(hub.googleLogin(call.receive())) }
        post("/auth/google/register") { call.respond(hub.googleRegister(call.receive())) }
        get("/releases/latest") {
            val file = config.releasesDir?.resolve("release.json")?.takeIf { it.isFile } ?: notFound("Release")
            call.respond(json.decodeFromString(AppRelease.serializer(), file.readText()))
        }

        // --- Session, profile, people ---
        post("/auth/logout") {
            hub.logout(hub.authenticate(call.bearer()))
            call.respond(HttpStatusCode.NoContent)
        }
        get("/me") { call.respond(hub.me(call.uid())) }
        patch("/me") { call.respond(hub.updateProfile(call.uid(), call.receive())) }
        put("/me/avatar") { call.respond(hub.setAvatar(call.uid(), call.receive<SetAvatarRequest>().fileId)) }
        delete("/me/avatar") { call.respond(hub.setAvatar(call.uid(), null)) }
        post("/me/google") { call.respond(hub.linkGoogle(call.uid(), call.receive())) }
        delete("/me/google") { call.respond(hub.unlinkGoogle(call.uid())) }
        get("/users/{id}") { call.uid(); call.respond(hub.profile(call.long("id"))) }
        get("/contacts") { call.respond(hub.contacts(call.uid())) }
        post("/contacts/accept") {
            hub.acceptContact(call.uid(), call.receive<AcceptContactRequest>().code)
            call.respond(HttpStatusCode.NoContent)
        }
        post("/invites") { call.respond(hub.createInvite(call.uid(), call.receive())) }

        // --- Chats ---
        get("/chats") { call.respond(hub.chats(call.uid())) }
        post("/chats") { call.respond(hub.createChat(call.uid(), call.receive())) }
        route("/chats/{id}") {
            patch { call.respond(hub.rename(call.uid(), call.long("id"), call.receive<UpdateChatRequest>().title)) }
            put("/avatar") { call.respond(hub.setChatAvatar(call.uid(), call.long("id"), call.receive<SetAvatarRequest>().fileId)) }
            post("/members") { call.respond(hub.addMembers(call.uid(), call.long("id"), call.receive<AddMembersRequest>().userIds)) }
            delete("/members/{userId}") {
                hub.removeMember(call.uid(), call.long("id"), call.long("userId"))
                call.respond(HttpStatusCode.NoContent)
            }
            put("/settings") { call.respond(hub.settings(call.uid(), call.long("id"), call.receive())) }
            post("/read") {
                hub.markRead(call.uid(), call.long("id"), call.receive<ReadRequest>().seq)
                call.respond(HttpStatusCode.NoContent)
            }
            get("/messages") { call.respond(hub.page(call.uid(), call.long("id"), call.optionalLong("before"), call.optionalLong("since"))) }
            post("/messages") { call.respond(hub.send(call.uid(), call.long("id"), call.receive())) }
            get("/shared") {
                val kind = when (call.parameters["kind"]) {
                    "media" -> SharedKind.MEDIA
                    "files" -> SharedKind.FILES
                    "links" -> SharedKind.LINKS
                    else -> bad("bad_request", "kind: media, files or links")
                }
                call.respond(hub.shared(call.uid(), call.long("id"), kind, call.optionalLong("before")))
            }
        }

        // --- Messages ---
        route("/messages/{id}") {
            patch { call.respond(hub.edit(call.uid(), call.long("id"), call.receiveText())) }
            delete {
                hub.delete(call.uid(), call.long("id"))
                call.respond(HttpStatusCode.NoContent)
            }
            post("/forward") { call.respond(hub.forward(call.uid(), call.long("id"), call.long("to"))) }
        }

        // --- Files ---
        post("/uploads") {
            val uid = call.uid()
            call.respond(hub.startUpload(uid, call.text("name"), call.parameters["mime"] ?: "application/octet-stream", call.long("size")))
        }
        put("/uploads/{id}") {
            val uid = call.uid()
            call.respond(hub.append(uid, call.text("id"), call.long("offset"), call.receive<ByteArray>()))
        }
        post("/uploads/{id}/finish") {
            val uid = call.uid()
            val preview = call.receive<ByteArray>()
            fun int(name: String) = call.optionalLong(name)?.toInt()
            call.respond(hub.finish(uid, call.text("id"), int("width"), int("height"), call.optionalLong("durationMs"), preview))
        }
        get("/files/{id}") {
            call.uid()
            val (mime, bytes) = hub.download(call.text("id"))
            val type = runCatching { ContentType.parse(mime) }.getOrDefault(ContentType.Application.OctetStream)
            call.respondRanged(bytes.size.toLong(), type) { from -> ByteArrayInputStream(bytes, from.toInt(), bytes.size - from.toInt()) }
        }
        post("/files/{id}/extend") { call.respond(hub.extend(call.uid(), call.text("id"), call.optionalLong("days")?.toInt())) }

        // --- Events: the token is checked before the upgrade, so a refused socket gets a plain 401 ---
        route("/events") {
            install(createRouteScopedPlugin("EventsAuth") {
                onCall { call -> call.attributes.put(SessionKey, hub.authenticate(call.bearer())) }
            })
            webSocket {
                val socket = hub.connect(call.attributes[SessionKey])
                val writer = launch {
                    for (event in socket.out) send(Frame.Text(json.encodeToString(WsEvent.serializer(), event)))
                    close(CloseReason(CloseReason.Codes.NORMAL, "Session ended"))
                }
                try {
                    for (frame in incoming) {
                        val text = (frame as? Frame.Text)?.readText() ?: continue
                        val event = runCatching { json.decodeFromString(WsEvent.serializer(), text) }.getOrNull()
                        if (event is WsEvent.Typing) hub.typing(socket, event.chatId)
                    }
                } finally {
                    writer.cancel()
                    hub.disconnect(socket)
                }
            }
        }
    }

    // --- Public release files, with Range support for resumed downloads ---
    get("/releases/{file}") {
        val dir = config.releasesDir?.canonicalFile ?: notFound("Release file")
        val file = File(dir, call.text("file")).canonicalFile.takeIf { it.parentFile == dir && it.isFile } ?: notFound("Release file")
        call.respondRanged(file.length(), ContentType.Application.OctetStream) { from -> file.inputStream().apply { skipNBytes(from) } }
    }
}
