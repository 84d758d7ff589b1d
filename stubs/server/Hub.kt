// Stand-in for the Mess server's data and rules (accounts, sessions, invites, chats, messages,
// files, realtime events), all in memory: not the real server. Every public method holds the
// object's lock, so the state stays consistent under concurrent calls.
package mess.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.http.HttpStatusCode.Companion.BadRequest
import io.ktor.http.HttpStatusCode.Companion.Conflict
import io.ktor.http.HttpStatusCode.Companion.Forbidden
import io.ktor.http.HttpStatusCode.Companion.Gone
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.http.HttpStatusCode.Companion.Unauthorized
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import mess.shared.*
import mess.stubs.google.Claims
import mess.stubs.google.GoogleTokens

/** A refused request: answered as {"code", "message"} with [status]. */
class Fail(val status: HttpStatusCode, val code: String, message: String) : Exception(message)

internal fun fail(status: HttpStatusCode, code: String, message: String): Nothing = throw Fail(status, code, message)
internal fun bad(code: String, message: String): Nothing = fail(BadRequest, code, message)
internal fun notFound(what: String): Nothing = fail(NotFound, "not_found", "$what not found")

internal class User(
    val id: Long, val login: String, var password: String?, var displayName: String, val isAdmin: Boolean,
    var bio: String = "", var avatarId: String? = null, var avatarThumbId: String? = null,
    var googleSubject: String? = null, var googleEmail: String? = null, var lastSeenAt: Long? = null,
) {
    val contacts = mutableSetOf<Long>()
}

internal class Session(val id: Long, val userId: Long, var access: String = "", var accessExpiresAt: Long = 0, var refresh: String = "") {
    var revoked = false
}

internal class Invite(val code: String, val kind: InviteKind, val ownerId: Long, val expiresAt: Long, val maxUses: Int, var uses: Int = 0) {
    val usable get() = uses < maxUses && expiresAt > now()
}

/** A member of a chat, with that member's read mark and own settings. */
internal class Member(
    val userId: Long, var role: MemberRole,
    var lastReadSeq: Long = 0, var pinnedAt: Long? = null, var archived: Boolean = false, var mutedUntil: Long? = null,
)

internal class Chat(val id: Long, val type: ChatType, var title: String?, var avatarThumbId: String? = null) {
    val members = LinkedHashMap<Long, Member>()
    /** In seq order. */
    val messages = mutableListOf<Message>()
    /** The last seq or updatedSeq handed out. */
    var counter = 0L
}

internal class Message(
    val id: Long, val chatId: Long, val seq: Long, val senderId: Long?, val clientMsgId: String, val kind: MessageKind,
    var text: String, var fileIds: List<String>, val replyTo: Long?, val forwardedFrom: String?, val createdAt: Long,
    var updatedSeq: Long = seq, var editedAt: Long? = null, var deleted: Boolean = false,
)

/** An upload, and once finished, a stored file (same id). */
internal class StoredFile(
    val id: String, val name: String, val mime: String, val size: Long, val ownerId: Long,
    var ready: Boolean = false, var createdAt: Long = now(), var expiresAt: Long? = null, var thumbnailId: String? = null,
    var width: Int? = null, var height: Int? = null, var durationMs: Long? = null,
) {
    val data = ByteArrayOutputStream()
    val expired get() = ready && expiresAt.let { it != null && it < now() }
}

internal class Ticket(val claims: Claims, val expiresAt: Long)

/** One open event socket; events queued on [out] are written by the socket's coroutine. */
internal class Socket(val sessionId: Long, val userId: Long) {
    val out = Channel<WsEvent>(Channel.UNLIMITED)
}

internal fun now() = System.currentTimeMillis()

private val random = SecureRandom()
internal fun randomToken(bytes: Int = 24): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

private val LOGIN = Regex("[A-Za-z0-9_]{3,32}")
private const val HOUR = 3_600_000L
private const val DAY = 24 * HOUR
private const val PAGE = 50
private const val SHARED_PAGE = 30
private const val MAX_FILE = 2L shl 30

internal class Hub(private val config: StubConfig) {
    private val users = LinkedHashMap<Long, User>()
    private val sessions = mutableListOf<Session>()
    private val invites = HashMap<String, Invite>()
    private val tickets = HashMap<String, Ticket>()
    private val chats = LinkedHashMap<Long, Chat>()
    private val messages = HashMap<Long, Message>()
    private val sent = HashMap<Pair<Long, String>, Message>()
    private val files = HashMap<String, StoredFile>()
    private val sockets = mutableListOf<Socket>()
    private var lastId = 0L

    private fun nextId() = ++lastId

    init {
        addUser(config.adminLogin, config.adminPassword, config.adminName, isAdmin = true)
    }

    // --- Accounts and sessions ------------------------------------------------

    private fun user(id: Long) = users[id] ?: notFound("User")

    private fun addUser(login: String, password: String?, name: String, isAdmin: Boolean): User {
        val user = User(nextId(), login, password, name, isAdmin)
        users[user.id] = user
        val saved = Chat(nextId(), ChatType.SAVED, null)
        saved.members[user.id] = Member(user.id, MemberRole.OWNER)
        chats[saved.id] = saved
        return user
    }

    private fun checkNewLogin(login: String) {
        if (!LOGIN.matches(login)) bad("invalid_login", "Login: 3-32 characters of A-Z, a-z, 0-9 and _")
        if (users.values.any { it.login == login }) fail(Conflict, "login_taken", "This login is taken")
    }

    private fun registrationInvite(code: String): Invite =
        invites[code]?.takeIf { it.kind == InviteKind.REGISTRATION && it.usable }
            ?: bad("invalid_invite", "The invite code is invalid, expired or used up")

    private fun displayName(name: String) = name.trim().ifEmpty { bad("invalid_name", "The name is empty") }

    private fun signIn(user: User): AuthResponse = issue(Session(nextId(), user.id).also { sessions += it })

    private fun issue(session: Session): AuthResponse {
        session.access = randomToken()
        session.accessExpiresAt = now() + config.accessTtlMillis
        session.refresh = randomToken()
        return AuthResponse(session.access, session.accessExpiresAt, session.refresh, userDto(user(session.userId)))
    }

    @Synchronized fun register(r: RegisterRequest): AuthResponse {
        checkNewLogin(r.login)
        if (r.password.length < 8) bad("weak_password", "The password must be at least 8 characters")
        val invite = registrationInvite(r.inviteCode)
        val user = addUser(r.login, r.password, displayName(r.displayName), isAdmin = false)
        invite.uses++
        return signIn(user)
    }

    @Synchronized fun login(r: LoginRequest): AuthResponse {
        val user = users.values.firstOrNull { it.login == r.login }
        if (user?.password == null || user.password != r.password) fail(Unauthorized, "invalid_credentials", "Wrong login or password")
        r.googleTicket?.let { ticket ->
            link(user, ticketClaims(ticket))
            tickets.remove(ticket)
        }
        return signIn(user)
    }

    @Synchronized fun refresh(token: String): AuthResponse =
        issue(sessions.firstOrNull { it.refresh == token && !it.revoked } ?: fail(Unauthorized, "invalid_refresh", "The session has ended"))

    /** The live session whose access token this is. */
    @Synchronized fun authenticate(token: String?): Session {
        val session = sessions.firstOrNull { token != null && it.access == token && !it.revoked }
        if (session == null || session.accessExpiresAt < now()) fail(Unauthorized, "unauthorized", "Not signed in")
        return session
    }

    @Synchronized fun logout(session: Session) = revoke(session)

    @Synchronized fun revokeSessions(login: String) =
        sessions.filter { users[it.userId]?.login == login }.forEach(::revoke)

    private fun revoke(session: Session) {
        session.revoked = true
        sockets.filter { it.sessionId == session.id }.forEach { it.out.close() }
    }

    // --- Google -----------------------------------------------------------------

    private fun googleClaims(token: String, refusal: HttpStatusCode): Claims {
        val clientId = config.googleClientId ?: bad("google_disabled", "Google sign-in is not configured")
        // Tokens are checked only by GoogleTokens.verify, an HMAC under a key fixed in the stub,
        // so only tokens that GoogleTokens.mint made can pass. An ID token that Google really
        // issued is a three-part JWT signed with Google's own keys, so it fails the two-part split
        // in verify and is refused here.
        return GoogleTokens.verify(token, clientId) ?: fail(refusal, "invalid_google_token", "Google did not confirm the sign-in")
    }

    private fun ticketClaims(ticket: String): Claims =
        tickets[ticket]?.takeIf { it.expiresAt > now() }?.claims
            ?: bad("invalid_google_ticket", "The Google sign-in has expired, sign in with Google again")

    private fun link(user: User, claims: Claims) {
        if (users.values.any { it.googleSubject == claims.subject && it !== user }) {
            fail(Conflict, "google_taken", "This Google account is linked to another user")
        }
        user.googleSubject = claims.subject
        user.googleEmail = claims.email
    }

    @Synchronized fun googleLogin(r: GoogleLoginRequest): GoogleLoginResponse {
        val claims = googleClaims(r.credential.idToken, Unauthorized)
        users.values.firstOrNull { it.googleSubject == claims.subject }?.let { return GoogleLoginResponse(auth = signIn(it)) }
        val ticket = randomToken()
        tickets[ticket] = Ticket(claims, now() + 10 * 60_000)
        return GoogleLoginResponse(ticket = ticket, email = claims.email, name = claims.name)
    }

    @Synchronized fun googleRegister(r: GoogleRegisterRequest): AuthResponse {
        val claims = ticketClaims(r.ticket)
        checkNewLogin(r.login)
        val invite = registrationInvite(r.inviteCode)
        if (users.values.any { it.googleSubject == claims.subject }) fail(Conflict, "google_taken", "This Google account is linked to another user")
        val user = addUser(r.login, null, displayName(r.displayName), isAdmin = false)
        link(user, claims)
        invite.uses++
        tickets.remove(r.ticket)
        return signIn(user)
    }

    @Synchronized fun linkGoogle(uid: Long, credential: GoogleCredential): UserDto {
        val user = user(uid)
        link(user, googleClaims(credential.idToken, BadRequest))
        return userDto(user)
    }

    @Synchronized fun unlinkGoogle(uid: Long): UserDto {
        val user = user(uid)
        if (user.password == null) bad("google_only", "This account signs in only with Google")
        user.googleSubject = null
        user.googleEmail = null
        return userDto(user)
    }

    // --- Profiles, invites, contacts -------------------------------------------

    private fun online(uid: Long) = sockets.any { it.userId == uid }

    private fun userDto(u: User) =
        UserDto(u.id, u.login, u.displayName, u.isAdmin, u.bio, u.avatarId, u.avatarThumbId, u.googleEmail, u.password != null)

    @Synchronized fun me(uid: Long) = userDto(user(uid))

    @Synchronized fun updateProfile(uid: Long, r: UpdateProfileRequest): UserDto {
        val user = user(uid)
        r.displayName?.let { user.displayName = displayName(it) }
        r.bio?.let { user.bio = it }
        return userDto(user)
    }

    @Synchronized fun setAvatar(uid: Long, fileId: String?): UserDto {
        val user = user(uid)
        val file = fileId?.let { ownFile(uid, it) }?.also(::keep)
        user.avatarId = file?.id
        user.avatarThumbId = file?.let { it.thumbnailId ?: it.id }
        return userDto(user)
    }

    /** Avatars are kept for ever, with their thumbnails. */
    private fun keep(file: StoredFile) {
        file.expiresAt = null
        file.thumbnailId?.let { files[it] }?.expiresAt = null
    }

    @Synchronized fun profile(id: Long): ProfileDto = user(id).let {
        ProfileDto(it.id, it.login, it.displayName, it.bio, it.avatarId, it.avatarThumbId, online(it.id), it.lastSeenAt)
    }

    @Synchronized fun createInvite(uid: Long, r: CreateInviteRequest): InviteDto {
        if (r.kind == InviteKind.REGISTRATION && !user(uid).isAdmin) fail(Forbidden, "admin_only", "Only an administrator can do this")
        if (r.ttlHours <= 0 || r.maxUses <= 0) bad("bad_request", "ttlHours and maxUses must be positive")
        val code = (1..10).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        val invite = Invite(code, r.kind, uid, now() + r.ttlHours * HOUR, r.maxUses)
        invites[code] = invite
        return InviteDto(code, invite.kind, invite.expiresAt, invite.maxUses)
    }

    @Synchronized fun acceptContact(uid: Long, code: String) {
        val invite = invites[code]?.takeIf { it.kind == InviteKind.CONTACT }
        if (invite?.ownerId == uid) bad("own_invite", "This is your own code")
        if (invite == null || !invite.usable) bad("invalid_invite", "The invite code is invalid, expired or used up")
        val (me, inviter) = user(uid) to user(invite.ownerId)
        if (inviter.id in me.contacts) return
        invite.uses++
        me.contacts += inviter.id
        inviter.contacts += me.id
    }

    @Synchronized fun contacts(uid: Long): List<ContactDto> = user(uid).contacts.map(::user).sortedBy { it.displayName }.map {
        ContactDto(it.id, it.login, it.displayName, it.avatarThumbId, online(it.id), it.lastSeenAt)
    }

    // --- Chats --------------------------------------------------------------------

    private fun chat(id: Long) = chats[id] ?: notFound("Chat")

    private fun member(chat: Chat, uid: Long) = chat.members[uid] ?: fail(Forbidden, "not_a_member", "You are not in this chat")

    /** A group the caller may manage (owner or admin). */
    private fun managed(chatId: Long, uid: Long): Chat {
        val chat = chat(chatId)
        val role = member(chat, uid).role
        if (chat.type != ChatType.GROUP) bad("not_a_group", "Only a group can do this")
        if (role == MemberRole.MEMBER) fail(Forbidden, "admin_only", "Only a group administrator can do this")
        return chat
    }

    private fun checkContacts(uid: Long, ids: Collection<Long>) {
        val contacts = user(uid).contacts
        if (ids.any { it !in contacts }) fail(Forbidden, "not_a_contact", "Only your contacts can be added")
    }

    private fun chatDto(c: Chat, uid: Long): ChatDto {
        val me = member(c, uid)
        return ChatDto(
            id = c.id, type = c.type, title = c.title, avatarThumbId = c.avatarThumbId,
            members = c.members.values.map { m ->
                val u = user(m.userId)
                MemberDto(u.id, u.login, u.displayName, m.role, u.avatarThumbId, online(u.id), u.lastSeenAt)
            },
            lastMessage = c.messages.lastOrNull { !it.deleted }?.let(::messageDto),
            lastSeq = c.counter,
            lastReadSeq = me.lastReadSeq,
            readByOthersSeq = c.members.values.filter { it.userId != uid }.maxOfOrNull { it.lastReadSeq } ?: 0,
            unreadCount = c.messages.count { !it.deleted && it.senderId != null && it.senderId != uid && it.seq > me.lastReadSeq },
            pinnedAt = me.pinnedAt, archived = me.archived, mutedUntil = me.mutedUntil,
        )
    }

    @Synchronized fun chats(uid: Long): List<ChatDto> = chats.values.filter { uid in it.members }.map { chatDto(it, uid) }
        .sortedWith(compareByDescending<ChatDto> { it.pinnedAt ?: 0L }.thenByDescending { it.lastMessage?.createdAt ?: 0L })

    @Synchronized fun createChat(uid: Long, r: CreateChatRequest): ChatDto {
        val others = r.memberIds.distinct() - uid
        checkContacts(uid, others)
        val chat = when (r.type) {
            ChatType.DIRECT -> {
                val other = others.singleOrNull() ?: bad("bad_request", "A direct chat is with exactly one contact")
                chats.values.firstOrNull { it.type == ChatType.DIRECT && it.members.keys == setOf(uid, other) }
                    ?.let { return chatDto(it, uid) }
                newChat(ChatType.DIRECT, null, listOf(uid, other), MemberRole.MEMBER).also(::chatChanged)
            }
            ChatType.GROUP -> {
                val title = r.title?.trim().orEmpty().ifEmpty { bad("bad_request", "A group needs a title") }
                newChat(ChatType.GROUP, title, listOf(uid) + others, MemberRole.OWNER).also {
                    system(it, uid, SystemEvent.CREATED, others, title)
                }
            }
            ChatType.SAVED -> bad("bad_request", "Every account already has its saved chat")
        }
        return chatDto(chat, uid)
    }

    /** A chat of [memberIds] whose first member gets [firstRole], the rest MEMBER. */
    private fun newChat(type: ChatType, title: String?, memberIds: List<Long>, firstRole: MemberRole): Chat {
        val chat = Chat(nextId(), type, title)
        memberIds.forEachIndexed { i, id -> chat.members[id] = Member(id, if (i == 0) firstRole else MemberRole.MEMBER) }
        chats[chat.id] = chat
        return chat
    }

    @Synchronized fun rename(uid: Long, chatId: Long, title: String): ChatDto {
        val chat = managed(chatId, uid)
        chat.title = title.trim().ifEmpty { bad("bad_request", "The title is empty") }
        system(chat, uid, SystemEvent.TITLE_CHANGED, title = chat.title)
        return chatDto(chat, uid)
    }

    @Synchronized fun setChatAvatar(uid: Long, chatId: Long, fileId: String): ChatDto {
        val chat = managed(chatId, uid)
        val file = ownFile(uid, fileId).also(::keep)
        chat.avatarThumbId = file.thumbnailId ?: file.id
        chatChanged(chat)
        return chatDto(chat, uid)
    }

    @Synchronized fun addMembers(uid: Long, chatId: Long, ids: List<Long>): ChatDto {
        val chat = managed(chatId, uid)
        val added = ids.distinct().filter { it !in chat.members }
        checkContacts(uid, added)
        if (added.isNotEmpty()) {
            added.forEach { chat.members[it] = Member(it, MemberRole.MEMBER) }
            system(chat, uid, SystemEvent.MEMBERS_ADDED, added)
        }
        return chatDto(chat, uid)
    }

    /** Leaving when [target] is the caller, else removing a member. */
    @Synchronized fun removeMember(uid: Long, chatId: Long, target: Long) {
        val chat = chat(chatId)
        val role = member(chat, uid).role
        if (chat.type != ChatType.GROUP) bad("not_a_group", "Only a group can be left")
        if (target == uid) {
            chat.members.remove(uid)
            system(chat, uid, SystemEvent.MEMBER_LEFT)
        } else {
            val removed = chat.members[target] ?: notFound("Member")
            if (role == MemberRole.MEMBER || removed.role == MemberRole.OWNER) {
                fail(Forbidden, "admin_only", "Only a group administrator can remove members, and not the owner")
            }
            chat.members.remove(target)
            system(chat, uid, SystemEvent.MEMBER_REMOVED, listOf(target))
        }
        push(target, WsEvent.ChatRemoved(chat.id))
    }

    @Synchronized fun settings(uid: Long, chatId: Long, r: ChatSettingsRequest): ChatDto {
        val chat = chat(chatId)
        val me = member(chat, uid)
        r.pinned?.let { me.pinnedAt = if (it) now() else null }
        r.archived?.let { me.archived = it }
        r.muteHours?.let {
            me.mutedUntil = when {
                it == 0 -> null
                it == -1 -> Long.MAX_VALUE
                it > 0 -> now() + it * HOUR
                else -> bad("bad_request", "muteHours: 0, -1 or a number of hours")
            }
        }
        push(uid, WsEvent.ChatUpdated(chat.id, chat.counter))
        return chatDto(chat, uid)
    }

    @Synchronized fun markRead(uid: Long, chatId: Long, seq: Long) {
        val chat = chat(chatId)
        val me = member(chat, uid)
        me.lastReadSeq = maxOf(me.lastReadSeq, seq.coerceAtMost(chat.counter))
        chat.members.keys.filter { it != uid }.forEach { push(it, WsEvent.ChatRead(chat.id, uid, me.lastReadSeq)) }
        push(uid, WsEvent.ChatUpdated(chat.id, chat.counter))
    }

    // --- Messages -----------------------------------------------------------------

    private fun addMessage(
        chat: Chat, senderId: Long?, kind: MessageKind, text: String,
        fileIds: List<String> = emptyList(), replyTo: Long? = null, forwardedFrom: String? = null,
        clientMsgId: String = UUID.randomUUID().toString(),
    ): Message {
        val message = Message(nextId(), chat.id, ++chat.counter, senderId, clientMsgId, kind, text, fileIds, replyTo, forwardedFrom, now())
        chat.messages += message
        messages[message.id] = message
        if (senderId != null) sent[senderId to clientMsgId] = message
        chatChanged(chat)
        return message
    }

    private fun system(chat: Chat, actorId: Long, event: String, userIds: List<Long> = emptyList(), title: String? = null) {
        addMessage(chat, null, MessageKind.SYSTEM, json.encodeToString(SystemEvent.serializer(), SystemEvent(event, actorId, userIds, title)))
    }

    private fun messageDto(m: Message) = MessageDto(
        m.id, m.chatId, m.seq, m.updatedSeq, m.senderId, m.clientMsgId, m.kind, m.text, m.replyTo, m.createdAt, m.editedAt,
        m.deleted, m.fileIds.mapNotNull { files[it]?.let(::fileDto) }, m.forwardedFrom,
        m.replyTo?.let { messages[it] }?.let { o ->
            ReplyDto(
                o.id, o.seq, o.senderId, o.senderId?.let { users[it]?.displayName }.orEmpty(),
                o.text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(), o.deleted,
                o.fileIds.firstOrNull()?.let { files[it] }?.let(::fileDto),
            )
        },
    )

    /** A message and its chat, when the caller is in that chat. */
    private fun message(uid: Long, id: Long): Pair<Message, Chat> {
        val message = messages[id] ?: notFound("Message")
        val chat = chat(message.chatId)
        member(chat, uid)
        return message to chat
    }

    @Synchronized fun send(uid: Long, chatId: Long, r: SendMessageRequest): MessageDto {
        sent[uid to r.clientMsgId]?.let { return messageDto(it) }
        val chat = chat(chatId)
        member(chat, uid)
        if (r.text.isBlank() && r.fileIds.isEmpty()) bad("empty_message", "The message is empty")
        r.fileIds.forEach { ownFile(uid, it) }
        if (r.replyTo != null && messages[r.replyTo]?.chatId != chatId) bad("bad_request", "replyTo is not a message of this chat")
        return messageDto(addMessage(chat, uid, MessageKind.TEXT, r.text, r.fileIds, r.replyTo, clientMsgId = r.clientMsgId))
    }

    @Synchronized fun page(uid: Long, chatId: Long, before: Long?, since: Long?): MessagesPage {
        val chat = chat(chatId)
        member(chat, uid)
        if (since != null) {
            val changed = chat.messages.filter { it.updatedSeq > since }.sortedBy { it.updatedSeq }
            return MessagesPage(changed.take(PAGE).map(::messageDto), changed.size > PAGE)
        }
        val older = chat.messages.filter { before == null || it.seq < before }
        return MessagesPage(older.takeLast(PAGE).map(::messageDto), older.size > PAGE)
    }

    @Synchronized fun edit(uid: Long, id: Long, text: String): MessageDto {
        val (message, chat) = message(uid, id)
        if (message.senderId != uid) fail(Forbidden, "not_yours", "Only the sender can edit a message")
        if (message.deleted) bad("bad_request", "The message is deleted")
        if (text.isBlank() && message.fileIds.isEmpty()) bad("empty_message", "The message is empty")
        message.text = text
        message.editedAt = now()
        message.updatedSeq = ++chat.counter
        chatChanged(chat)
        return messageDto(message)
    }

    @Synchronized fun delete(uid: Long, id: Long) {
        val (message, chat) = message(uid, id)
        val manager = chat.type == ChatType.GROUP && member(chat, uid).role != MemberRole.MEMBER
        if (message.senderId != uid && !manager) fail(Forbidden, "not_yours", "Only the sender or a group administrator can delete it")
        if (message.deleted) return
        message.deleted = true
        message.text = ""
        message.fileIds = emptyList()
        message.updatedSeq = ++chat.counter
        chatChanged(chat)
    }

    @Synchronized fun forward(uid: Long, id: Long, to: Long): MessageDto {
        val (message, _) = message(uid, id)
        val target = chat(to)
        member(target, uid)
        if (message.deleted || message.kind == MessageKind.SYSTEM) bad("bad_request", "This message cannot be forwarded")
        val from = message.forwardedFrom ?: message.senderId?.let { users[it]?.displayName }
        return messageDto(addMessage(target, uid, MessageKind.TEXT, message.text, message.fileIds, forwardedFrom = from))
    }

    @Synchronized fun shared(uid: Long, chatId: Long, kind: SharedKind, before: Long?): MessagesPage {
        val chat = chat(chatId)
        member(chat, uid)
        fun isMedia(mime: String) = mime.startsWith("image/") || mime.startsWith("video/")
        val hits = chat.messages.asReversed().filter { m ->
            val mimes = m.fileIds.mapNotNull { files[it]?.mime }
            !m.deleted && m.kind == MessageKind.TEXT && (before == null || m.seq < before) && when (kind) {
                SharedKind.MEDIA -> mimes.any(::isMedia)
                SharedKind.FILES -> mimes.any { !isMedia(it) }
                SharedKind.LINKS -> "http://" in m.text || "https://" in m.text || "www." in m.text
            }
        }
        return MessagesPage(hits.take(SHARED_PAGE).map(::messageDto), hits.size > SHARED_PAGE)
    }

    // --- Files ----------------------------------------------------------------------

    private fun fileDto(f: StoredFile) = FileDto(
        f.id, f.name, f.size, f.mime,
        when { !f.ready -> FileStatus.UPLOADING; f.expired -> FileStatus.EXPIRED; else -> FileStatus.READY },
        f.createdAt, f.expiresAt, f.ownerId, f.thumbnailId, f.width, f.height, f.durationMs,
    )

    /** A finished, unexpired file of the caller's. */
    private fun ownFile(uid: Long, id: String): StoredFile {
        val file = files[id]?.takeIf { it.ready && it.ownerId == uid } ?: bad("invalid_file", "$id is not a finished upload of yours")
        if (file.expired) fail(Gone, "file_expired", "The file has expired")
        return file
    }

    /** An unfinished upload of the caller's. */
    private fun upload(uid: Long, id: String): StoredFile {
        val file = files[id]?.takeIf { it.ownerId == uid } ?: notFound("Upload")
        if (file.ready) fail(Conflict, "upload_finished", "The upload is already finished")
        return file
    }

    @Synchronized fun startUpload(uid: Long, name: String, mime: String, size: Long): UploadDto {
        if (size < 0) bad("bad_request", "Negative size")
        if (size > MAX_FILE) fail(HttpStatusCode.PayloadTooLarge, "file_too_large", "The file is larger than 2 GB")
        val file = StoredFile(randomToken(16), name, mime, size, uid)
        files[file.id] = file
        return UploadDto(file.id, 0, size)
    }

    @Synchronized fun append(uid: Long, id: String, offset: Long, bytes: ByteArray): UploadDto {
        val file = upload(uid, id)
        val received = file.data.size().toLong()
        if (offset != received) fail(Conflict, "wrong_offset", "Expected offset $received")
        if (received + bytes.size > file.size) bad("bad_request", "More bytes than the declared size")
        file.data.write(bytes)
        return UploadDto(file.id, file.data.size().toLong(), file.size)
    }

    @Synchronized fun finish(uid: Long, id: String, width: Int?, height: Int?, durationMs: Long?, preview: ByteArray): FileDto {
        files[id]?.takeIf { it.ready && it.ownerId == uid }?.let { return fileDto(it) }
        val file = upload(uid, id)
        if (file.data.size().toLong() != file.size) bad("incomplete_upload", "Not all bytes have been uploaded")
        val createdAt = now()
        val expiresAt = createdAt + config.fileTtlDays * DAY
        if (preview.isNotEmpty()) {
            val thumb = StoredFile(randomToken(16), "thumb-${file.name}.jpg", "image/jpeg", preview.size.toLong(), uid, true, createdAt, expiresAt)
            thumb.data.write(preview)
            files[thumb.id] = thumb
            file.thumbnailId = thumb.id
        }
        file.ready = true
        file.createdAt = createdAt
        file.expiresAt = expiresAt
        file.width = width
        file.height = height
        file.durationMs = durationMs
        return fileDto(file)
    }

    /** The mime type and bytes of a stored file. */
    @Synchronized fun download(id: String): Pair<String, ByteArray> {
        val file = files[id]?.takeIf { it.ready } ?: notFound("File")
        if (file.expired) fail(Gone, "file_expired", "The file has expired")
        return file.mime to file.data.toByteArray()
    }

    /** Keeps a file (and its thumbnail) [days] more days, or for ever when null. */
    @Synchronized fun extend(uid: Long, id: String, days: Int?): FileDto {
        val file = files[id]?.takeIf { it.ready } ?: notFound("File")
        if (file.ownerId != uid) fail(Forbidden, "not_owner", "Only the owner can extend a file")
        if (file.expired) fail(Gone, "file_expired", "The file has expired")
        if (days != null && days <= 0) bad("bad_request", "days must be positive")
        val expiresAt = if (days == null) null else file.expiresAt?.let { maxOf(now(), it) + days * DAY }
        (listOf(file) + listOfNotNull(file.thumbnailId?.let { files[it] })).forEach { it.expiresAt = expiresAt }
        messages.values.filter { id in it.fileIds }.groupBy { chat(it.chatId) }.forEach { (chat, carriers) ->
            carriers.forEach { it.updatedSeq = ++chat.counter }
            chatChanged(chat)
        }
        return fileDto(file)
    }

    // --- Events -----------------------------------------------------------------------

    private fun push(uid: Long, event: WsEvent) = sockets.filter { it.userId == uid }.forEach { it.out.trySend(event) }

    private fun chatChanged(chat: Chat) = chat.members.keys.forEach { push(it, WsEvent.ChatUpdated(chat.id, chat.counter)) }

    /** Tells the user's contacts and chat mates that the user came online or went offline. */
    private fun presence(uid: Long, online: Boolean, lastSeenAt: Long?) {
        val audience = user(uid).contacts + chats.values.filter { uid in it.members }.flatMap { it.members.keys }
        (audience - uid).forEach { push(it, WsEvent.Presence(uid, online, lastSeenAt)) }
    }

    @Synchronized fun connect(session: Session): Socket {
        val socket = Socket(session.id, session.userId)
        val first = !online(session.userId)
        sockets += socket
        if (first) presence(session.userId, true, null)
        return socket
    }

    @Synchronized fun disconnect(socket: Socket) {
        socket.out.close()
        if (!sockets.remove(socket) || online(socket.userId)) return
        val user = user(socket.userId)
        user.lastSeenAt = now()
        presence(user.id, false, user.lastSeenAt)
    }

    @Synchronized fun typing(socket: Socket, chatId: Long) {
        val chat = chats[chatId]?.takeIf { socket.userId in it.members } ?: return
        chat.members.keys.filter { it != socket.userId }.forEach { push(it, WsEvent.Typing(chatId, socket.userId)) }
    }
}
