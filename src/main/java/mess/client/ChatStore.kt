package mess.client

import io.ktor.http.HttpStatusCode
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import mess.shared.ChatDto
import mess.shared.ChatSettingsRequest
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.FileDto
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.MessageDto
import mess.shared.ReplyDto
import mess.shared.SendMessageRequest
import mess.shared.UpdateProfileRequest
import mess.shared.UserDto
import mess.shared.WsEvent

class ChatStore(
	private val api: MessApi,
	me: UserDto,
	private val scope: CoroutineScope,
	private val cache: ChatCache? = null,
) {
	private val _profile = MutableStateFlow(me)
	/** Профиль пользователя; обновляется из ответов сервера. */
	val profile: StateFlow<UserDto> = _profile.asStateFlow()
	val me: UserDto get() = _profile.value

	private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
	val chats: StateFlow<List<ChatDto>> = _chats.asStateFlow()

	private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())
	val messages: StateFlow<Map<Long, ChatMessages>> = _messages.asStateFlow()

	private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())
	val pending: StateFlow<List<PendingMessage>> = _pending.asStateFlow()
	/** Кто сейчас печатает (userId) по каждому чату; сбрасываем автоматически через 5с. */
	private val _typing = MutableStateFlow<Map<Long, Set<Long>>>(emptyMap())
	val typing: StateFlow<Map<Long, Set<Long>>> = _typing.asStateFlow()

	/** Черновики по чатам (in-memory; при подключении кеша — переживают перезапуск). */
	private val _drafts = MutableStateFlow<Map<Long, String>>(emptyMap())
	val drafts: StateFlow<Map<Long, String>> = _drafts.asStateFlow()

	internal val _connection = MutableStateFlow(ConnectionState.CONNECTING)
	val connection: StateFlow<ConnectionState> = _connection.asStateFlow()

	/** Активная транспортная сессия: туда уходят исходящие события клиента (печатание). */
	internal var sendEvent: (suspend (WsEvent) -> Unit)? = null
	private var lastTypingSent = 0L
	private val typingTimers = mutableMapOf<Pair<Long, Long>, Job>()

	private val chatLocks = mutableMapOf<Long, Mutex>()
	internal val refreshRequests = Channel<Unit>(Channel.CONFLATED)
	/** Events applied so far: a refresh that saw some arrive while it loaded runs once more. */
	@Volatile private var eventsHandled = 0L
	val thumbnails = Thumbnails(api)
	/**
	 * Идентификатор сервера, с данными которого работаем. При смене кэш принадлежит
	 * другой БД и сбрасывается.
	 */
	private var instance: String? = null

	/** Держит соединение с сервером: переподключается с backoff до выхода из scope. */
	fun start(): Job = scope.launch {
		restoreFromCache()
		// Refreshes run one at a time. runCatching keeps the consumer alive after a failed
		// refresh.
		launch { refreshRequests.consumeEach { runCatching { refreshAll() } } }
		launch { saveToCacheContinuously() }
		var backoff = 1_000L
		while (isActive) {
			_connection.value = ConnectionState.CONNECTING
			try {
				// Пересинхронизация после (пере)подключения: за время обрыва могли прийти события.
				api.events({ send ->
					sendEvent = send
					_connection.value = ConnectionState.ONLINE
					backoff = 1_000L
					// Handed to the refresh requests, so the connect callback returns without waiting,
					// and a refresh that fails there does not escape the scope.
					requestRefresh()
				}, ::handle)
			} catch (e: CancellationException) {
				throw e
			} catch (e: ApiError) {
				// A 401 leaves the loop for good, offline and with no reconnect.
				if (e.status == HttpStatusCode.Unauthorized.value) { sendEvent = null; _connection.value = ConnectionState.OFFLINE; break } // сессия отозвана — переподключаться бессмысленно
			} catch (e: Exception) {
				// Сеть: упало соединение — уходим в оффлайн и переподключаемся с backoff.
			}
			sendEvent = null
			_connection.value = ConnectionState.OFFLINE
			delay(backoff)
			// Delays run 1s, 2s, 4s, 8s, 16s, then stay at 30s. They go back to 1s after each
			// successful connect.
			backoff = (backoff * 2).coerceAtMost(30_000L)
		}
	}

	/** Загружает историю чата (первую страницу) и подтягивает свежие события. */
	suspend fun open(chatId: Long) {
		// The first page loads only when there is no history yet. sync runs in both cases.
		if (_messages.value[chatId] == null) {
			lock(chatId).withLock {
				val page = api.messagesBefore(chatId, null)
				// The cursor starts at the newest updatedSeq of the page, or 0 for an empty chat.
				val latest = page.messages.maxOfOrNull { it.updatedSeq } ?: 0L
				_messages.update { it + (chatId to ChatMessages(page.messages, page.hasMore, latest)) }
			}
		}
		sync(chatId)
	}

	/** Догружает более ранние сообщения (при прокрутке вверх). */
	suspend fun loadOlder(chatId: Long) {
		lock(chatId).withLock {
			val current = _messages.value[chatId] ?: return
			if (!current.hasOlder) return
			val page = api.messagesBefore(chatId, current.items.firstOrNull()?.seq)
			_messages.update { map ->
				val latest = map[chatId] ?: current
				map + (chatId to latest.copy(items = page.messages + latest.items, hasOlder = page.hasMore))
			}
		}
	}

	/** Отмечает чат прочитанным до последнего загруженного сообщения. */
	suspend fun markRead(chatId: Long) {
		val chat = _chats.value.firstOrNull { it.id == chatId } ?: return
		val upTo = _messages.value[chatId]?.items?.lastOrNull()?.seq ?: return
		// The read mark only moves forward. It is set locally first, and a server error is
		// ignored.
		if (upTo <= chat.lastReadSeq) return
		_chats.update { list -> list.map { if (it.id == chatId) it.copy(lastReadSeq = upTo) else it } }
		runCatching { api.markRead(chatId, upTo) }
	}

	/**
	 * Отправка сообщения с локальным эхом: [PendingMessage] появляется в UI сразу,
	 * по мере заливки вложений показывается прогресс, по завершении — заменяется
	 * настоящим сообщением из истории.
	 */
	fun send(chatId: Long, text: String, files: List<UploadSource> = emptyList(), replyTo: MessageDto? = null) {
		val pending = PendingMessage(
			clientMsgId = Uuid.random().toString(),
			chatId = chatId,
			text = text.trim(),
			files = files,
			reply = replyTo?.let(::quoteOf),
		)
		_pending.update { it + pending }
		scope.launch { deliver(pending) }
	}

	/** Повторяет отправку отложенного сообщения (заливка файлов начнётся заново). */
	fun retry(clientMsgId: String) {
		val pending = _pending.value.find { it.clientMsgId == clientMsgId } ?: return
		updatePending(clientMsgId) { it.copy(failed = false) }
		// Sends the same clientMsgId again, so merge can still match the echo when the server copy
		// arrives.
		scope.launch { deliver(pending) }
	}

	/**
	 * Only removes the local echo. A deliver that is already running is not cancelled.
	 */
	fun discard(clientMsgId: String) = _pending.update { list -> list.filterNot { it.clientMsgId == clientMsgId } }

	private suspend fun deliver(pending: PendingMessage) {
		try {
			// At least 1, so the division below is safe when there are no files or all are empty.
			// Example: files of 300 and 700 bytes, 200 bytes of the second sent, gives (300 + 200)
			// / 1000 = 0.5.
			val total = pending.files.sumOf { it.size }.coerceAtLeast(1L)
			var uploaded = 0L
			val attachmentIds = pending.files.map { source ->
				val file = api.upload(source) { sent, _ ->
					updatePending(pending.clientMsgId) { it.copy(progress = (uploaded + sent).toFloat() / total) }
				}
				// Counted after each file finishes, so the next file's progress starts from the
				// bytes already done.
				uploaded += source.size
				file.id
			}
			val message = api.send(
				pending.chatId,
				SendMessageRequest(pending.clientMsgId, pending.text, attachmentIds, replyTo = pending.reply?.id),
			)
			merge(pending.chatId, listOf(message))
			_pending.update { list -> list.filterNot { it.clientMsgId == pending.clientMsgId } }
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			// The echo stays in the list, marked failed, until retry or discard.
			updatePending(pending.clientMsgId) { it.copy(failed = true, progress = null) }
		}
	}

	/** Редактирует своё сообщение. */
	suspend fun edit(message: MessageDto, text: String) {
		merge(message.chatId, listOf(api.edit(message.id, text)))
	}

	/** Продлевает срок хранения файла и перечитывает чаты. */
	suspend fun extend(file: FileDto, days: Int?) {
		api.extend(file.id, days)
		refreshAll()
	}

	/** Цитата для ответа: имя отправителя берётся из участников чата. */
	fun quoteOf(message: MessageDto): ReplyDto {
		val chat = _chats.value.find { it.id == message.chatId }
		return ReplyDto(
			id = message.id,
			seq = message.seq,
			senderId = message.senderId,
			senderName = chat?.members?.find { it.id == message.senderId }?.displayName.orEmpty(),
			text = message.text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(),
			attachment = message.attachments.firstOrNull(),
		)
	}

	/** Пересылает сообщения в чат по одному. */
	suspend fun forward(messages: List<MessageDto>, chatId: Long) {
		// Sorted by seq so messages arrive in their original order, one request each.
		val forwarded = messages.sortedBy { it.seq }.map { api.forward(it.id, chatId) }
		// Чат назначения ещё не загружен — просим обновить список целиком.
		if (_messages.value[chatId] != null) merge(chatId, forwarded) else requestRefresh()
	}

	/** «Сохранить в избранное» — пересылка в saved-чат владельца. */
	suspend fun saveToFavorites(message: MessageDto) {
		val saved = _chats.value.find { it.type == ChatType.SAVED }
			?: run { refreshAll(); _chats.value.find { it.type == ChatType.SAVED } }
			?: return
		val forwarded = api.forward(message.id, saved.id)
		if (_messages.value[saved.id] != null) merge(saved.id, listOf(forwarded))
	}

	/** Удаляет сообщение и подтягивает изменения чата. */
	suspend fun delete(message: MessageDto) {
		api.deleteMessage(message.id)
		sync(message.chatId)
	}

	/**
	 * Сигнал «печатаю» собеседникам чата (не чаще раза в 3 с — остальное подавляет троттлинг).
	 * Без активной сессии — тихий no-op.
	 */
	suspend fun typing(chatId: Long) {
		val now = Clock.System.now().toEpochMilliseconds()
		// One timestamp is shared by all chats, so typing in two chats within 3 s sends only the
		// first signal.
		if (now - lastTypingSent < 3_000L) return
		lastTypingSent = now
		runCatching { sendEvent?.invoke(WsEvent.Typing(chatId)) }
	}

	/** Ставит в очередь запрос на полное обновление. */
	fun requestRefresh() {
		// On a CONFLATED channel this never suspends. Requests made while one is still waiting
		// merge into a single refresh.
		refreshRequests.trySend(Unit)
	}

	/** Подтягивает с сервера профиль и все чаты. */
	suspend fun refreshAll() {
		// Профиль — best-effort: ошибка /me не мешает обновить чаты.
		runCatching { api.me() }.onSuccess { _profile.value = it }
		val eventsBefore = eventsHandled
		val chats = api.chats()
		// Смена instance — другая БД на сервере: локальные сообщения и черновики сбрасываем.
		val currentInstance = api.serverInstance
		// A null instance changes nothing and keeps the last known id. Only a different non-null
		// id clears messages and drafts.
		if (currentInstance != null && currentInstance != instance) {
			_messages.value = emptyMap()
			_drafts.value = emptyMap()
		}
		if (currentInstance != null) instance = currentInstance

		_chats.value = chats
		// Events that came while the list loaded (a read mark, presence) may be undone by it; one
		// more refresh takes them in.
		if (eventsHandled != eventsBefore) requestRefresh()
		// History is kept only for chats still on the server list whose lastSeq is not behind the
		// cursor and is less than STALE_AFTER ahead of it. Example: cursor 500 and lastSeq 1600
		// give a gap of 1100, so that history is dropped and loaded fresh later.
		val byId = chats.associateBy { it.id }

		// Сбрасываем историю ушедших чатов и тех, что отстали слишком сильно.
		_messages.update { map -> map.filter { (id, latest) ->
			byId[id]?.let { it.lastSeq >= latest.cursor && it.lastSeq - latest.cursor < STALE_AFTER } ?: false
		} }

		// Прогрев: верхние чаты открываем, уже загруженные догоняем по cursor;
		// остальные — лениво при открытии.
		chats.forEachIndexed { index, chat ->
			val latest = _messages.value[chat.id]
			when {
				// Only the first PRELOADED_CHATS chats that have no history are opened here. A
				// failure in one of them does not stop the rest.
				latest == null && index < PRELOADED_CHATS -> runCatching { open(chat.id) }
				latest != null && chat.lastSeq > latest.cursor -> sync(chat.id)
				else -> Unit
			}
		}
	}

	/** Сохраняет черновик; пустой текст удаляет черновик. */
	fun setDraft(chatId: Long, text: String) {
		_drafts.update { if (text.isBlank()) it - chatId else it + (chatId to text) }
	}

	/** Закрепляет/открепляет чат. */
	suspend fun pin(chatId: Long, pinned: Boolean) = applySettings(chatId, ChatSettingsRequest(pinned = pinned))

	/** Архивирует/разархивирует чат. */
	suspend fun archive(chatId: Long, archived: Boolean) = applySettings(chatId, ChatSettingsRequest(archived = archived))

	/** Глушит чат на [hours] часов. В ответе — обновлённый ChatDto. */
	suspend fun mute(chatId: Long, hours: Int) = applySettings(chatId, ChatSettingsRequest(muteHours = hours))

	private suspend fun applySettings(chatId: Long, settings: ChatSettingsRequest) {
		val chat = api.chatSettings(chatId, settings)
		// Sorted again because pinning or archiving may change the chat's place in the list.
		_chats.update { list ->
			list.map { if (it.id == chatId) chat else it }.sortedWith(chatOrder)
		}
	}

	/** Обновляет профиль (displayName и/или bio) и сразу применяет ответ сервера. */
	suspend fun updateProfile(displayName: String? = null, bio: String? = null) {
		_profile.value = api.updateProfile(UpdateProfileRequest(displayName, bio))
		requestRefresh()
	}

	/** Загружает картинку и ставит её аватаром своего профиля. */
	suspend fun setAvatar(picture: UploadSource) {
		val attachment = api.upload(picture)
		_profile.value = api.setAvatar(attachment.id)
		requestRefresh()
	}

	/** Убирает аватар своего профиля. */
	suspend fun removeAvatar() {
		_profile.value = api.removeAvatar()
		requestRefresh()
	}

	/** Публичная конфигурация Google-входа. */
	suspend fun googleConfig(): GoogleConfigDto = api.googleConfig()

	/** Связывает Google-аккаунт с профилем. */
	suspend fun linkGoogle(credential: GoogleCredential) {
		_profile.value = api.linkGoogle(credential)
	}

	/** Отвязывает Google-аккаунт. */
	suspend fun unlinkGoogle() {
		_profile.value = api.unlinkGoogle()
	}

	/** Меняет аватар группы. */
	suspend fun setGroupAvatar(chatId: Long, picture: UploadSource) {
		val avatar = api.upload(picture)
		replaceChat(api.setGroupAvatar(chatId, avatar.id))
	}

	/** Переименовывает группу. */
	suspend fun renameGroup(chatId: Long, title: String) {
		replaceChat(api.renameChat(chatId, title))
	}

	/** Добавляет участников в группу. */
	suspend fun addMembers(chatId: Long, userIds: List<Long>) {
		replaceChat(api.addMembers(chatId, userIds))
	}

	/** Исключает участника и перечитывает чаты. */
	suspend fun removeMember(chatId: Long, userId: Long) {
		api.removeMember(chatId, userId)
		refreshAll()
	}

	/**
	 * Keeps the list order. If the chat is not in the list, nothing changes.
	 */
	private fun replaceChat(chat: ChatDto) {
		_chats.update { list -> list.map { if (it.id == chat.id) chat else it } }
	}

	/** Открывает личный чат с контактом и кладёт его в список чатов. */
	suspend fun startDirect(contactId: Long): ChatDto {
		val chat = api.createChat(CreateChatRequest(ChatType.DIRECT, listOf(contactId)))
		return addChat(chat)
	}

	/** Создаёт группу и сразу кладёт её в список чатов. */
	suspend fun createGroup(title: String, memberIds: List<Long>): ChatDto {
		val chat = api.createChat(CreateChatRequest(ChatType.GROUP, memberIds, title))
		return addChat(chat)
	}

	/** Покидает группу: убирает себя из участников и скрывает чат локально. */
	suspend fun leave(chatId: Long) {
		api.removeMember(chatId, me.id)
		dropChat(chatId)
	}

	/** Кладёт чат в начало списка (без дублей по id) и возвращает его. */
	private fun addChat(chat: ChatDto): ChatDto {
		// Goes to the top, and any older copy with the same id is removed.
		_chats.update { list -> listOf(chat) + list.filterNot { it.id == chat.id } }
		return chat
	}

	/** Точечно применяет дешёвые события; остальные — повод перечитать всё. */
	internal suspend fun handle(event: WsEvent) {
		eventsHandled++
		when (event) {
			is WsEvent.ChatRead -> _chats.update { list ->
				list.map {
					// maxOf keeps the mark from going back when an older ChatRead arrives late.
					if (it.id == event.chatId) it.copy(readByOthersSeq = maxOf(it.readByOthersSeq, event.seq)) else it
				}
			}
			is WsEvent.ChatRemoved -> dropChat(event.chatId)
			is WsEvent.Presence -> _chats.update { list ->
				list.map { chat ->
					if (chat.members.none { it.id == event.userId }) chat else chat.copy(
						members = chat.members.map { member ->
							if (member.id != event.userId) member
							else member.copy(online = event.online, lastSeenAt = event.lastSeenAt ?: member.lastSeenAt)
						},
					)
				}
			}
			is WsEvent.Typing -> {
				// Each Typing event restarts that user's 5 s timer that removes them from the set.
				_typing.update { it + (event.chatId to (it[event.chatId].orEmpty() + event.userId)) }
				typingTimers.put(event.chatId to event.userId, scope.launch {
					delay(5_000L)
					_typing.update { it + (event.chatId to (it[event.chatId].orEmpty() - event.userId)) }
				})?.cancel()
			}
			else -> requestRefresh()
		}
	}

	/** Подтягивает новые сообщения после cursor страницами. */
	private suspend fun sync(chatId: Long) {
		lock(chatId).withLock {
			while (true) {
				// State is read again on each page. If the chat is dropped during the loop, it
				// ends.
				val state = _messages.value[chatId] ?: return
				val page = api.messagesSince(chatId, state.cursor)
				merge(chatId, page.messages)
				// An empty page ends the loop even if hasMore is set, so it cannot spin forever.
				if (!page.hasMore || page.messages.isEmpty()) break
			}
		}
	}

	private fun merge(chatId: Long, incoming: List<MessageDto>) {
		if (incoming.isEmpty()) return
		_messages.update { map ->
			val current = map[chatId] ?: ChatMessages(hasOlder = true)
			val minSeq = current.items.firstOrNull()?.seq
			val items = current.items.associateBy { it.id }.toMutableMap()
			// Keeps an incoming message only if it falls inside the loaded range (seq at or above
			// the oldest loaded one) or is already known by id. Older messages are left for
			// loadOlder so the history gets no gaps. Example: loaded seq 50..80; a new seq 30 is
			// skipped, but an edit of seq 55 replaces the stored copy.
			incoming.forEach { if (minSeq == null || it.seq >= minSeq || it.id in items) items[it.id] = it }
			// The cursor only grows and follows updatedSeq, not seq, so edits and deletions of old
			// messages also move it and get picked up by sync.
			map + (chatId to current.copy(
				items = items.values.sortedBy { it.seq },
				cursor = maxOf(current.cursor, incoming.maxOf { it.updatedSeq }),
			))
		}
		// Доставленные локально отправленные сообщения больше не «отложены».
		val delivered = incoming.mapTo(mutableSetOf()) { it.clientMsgId }
		_pending.update { list -> list.filterNot { it.clientMsgId in delivered } }
		// Обновляем последнее сообщение чата в списке чатов.
		val lastIncoming = incoming.filter { !it.deleted }.maxByOrNull { it.seq }
		_chats.update { list ->
			list.map {
				if (it.id != chatId || lastIncoming == null) it else {
					val known = it.lastMessage
					if (lastIncoming.seq >= (known?.seq ?: 0L))
						it.copy(lastMessage = lastIncoming, lastSeq = maxOf(it.lastSeq, lastIncoming.updatedSeq))
					else it
				}
			}.sortedWith(chatOrder)
		}
	}

	private fun dropChat(chatId: Long) {
		_chats.update { list -> list.filterNot { it.id == chatId } }
		_messages.update { it - chatId }
	}

	private fun updatePending(clientMsgId: String, transform: (PendingMessage) -> PendingMessage) {
		_pending.update { list -> list.map { if (it.clientMsgId == clientMsgId) transform(it) else it } }
	}

	private fun lock(chatId: Long) = chatLocks.getOrPut(chatId) { Mutex() }

	/** Поднимает снимок из кэша при старте, чтобы UI рисовался сразу. */
	private suspend fun restoreFromCache() {
		val store = cache ?: return
		val raw = runCatching { store.read() }.getOrNull() ?: return
		val snapshot = runCatching { cacheJson.decodeFromString(Snapshot.serializer(), raw) }.getOrNull() ?: return
		// A snapshot with another userId is ignored entirely.
		if (snapshot.userId != me.id) return // кэш другого аккаунта — не показываем.
		_chats.value = snapshot.chats
		_messages.value = snapshot.messages
		_drafts.value = snapshot.drafts
		instance = snapshot.instance
	}

	/** Пишет снимок в кэш через 2 с после последнего изменения. */
	internal suspend fun saveToCacheContinuously() {
		val store = cache ?: return
		// collectLatest cancels the waiting write on every change, so writing happens 2 s after
		// the last change.
		combine(_chats, _messages, _drafts) { chats, messages, drafts -> Triple(chats, messages, drafts) }
			.collectLatest { (chats, messages, drafts) ->
				delay(2_000L)
				// Keeps the newest CACHED_PER_CHAT messages and sets hasOlder, so the trimmed part
				// can be loaded again with loadOlder.
				val trimmed = messages.mapValues { (_, cached) ->
					if (cached.items.size > CACHED_PER_CHAT) cached.copy(items = cached.items.takeLast(CACHED_PER_CHAT), hasOlder = true)
					else cached
				}
				runCatching {
					store.write(cacheJson.encodeToString(Snapshot.serializer(), Snapshot(me.id, chats, trimmed, drafts, instance)))
				}
			}
	}

	private companion object {
		const val CACHED_PER_CHAT = 100
		/** Сколько верхних чатов открывается при обновлении с первой страницей истории. */
		const val PRELOADED_CHATS = 30
		/** Отставание cursor, после которого история чата сбрасывается. */
		const val STALE_AFTER = 1000L
		val cacheJson = Json { ignoreUnknownKeys = true }
	}
}

/** Most recently pinned first, then by newest last message. */
val chatOrder: Comparator<ChatDto> =
    compareBy<ChatDto> { it.pinnedAt ?: 0L }.reversed()
        .thenByDescending { it.lastMessage?.createdAt ?: 0L }

/** "Saved" chats show a fixed title; otherwise prefer the chat's own title, else the first other
 *  member's name. */
@JvmName("displayTitleOf")
fun displayTitle(chat: ChatDto, me: UserDto) = chat.displayTitle(me)

fun ChatDto.displayTitle(me: UserDto): String =
    when {
        // SAVED ignores title and members; otherwise the chain ends in a fixed label, so never
        // null.
        type == ChatType.SAVED -> "Избранное"
        else -> title ?: members.firstOrNull { it.id != me.id }?.displayName ?: "Чат"
    }
