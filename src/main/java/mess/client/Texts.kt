/*
 * Turns server data and raw values into Russian display strings for the client: error messages,
 * times and dates, file sizes, storage and presence status, durations and chat-list previews. The
 * date and time helpers get the zone through getZone, so labels follow the system default zone at
 * the moment of the call. previewOf builds chat previews. It sends system records to systemText,
 * which decodes a JSON event and names people from the chat's members. Other messages join
 * previewSender and previewBody. Several @JvmName wrappers expose the same logic both as plain
 * functions and as extensions.
 */
package mess.client

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.FileDto
import mess.shared.FileStatus
import mess.shared.MessageDto
import mess.shared.MessageKind
import mess.shared.SystemEvent

/**
 * Русские подписи к ошибкам: код ошибки сервера разворачивается во фразу,
 * сетевые сбои сводятся к «Нет связи с сервером».
 */
fun describe(e: Throwable): String = when (e) {
    is ApiError -> when (e.code) {
        "weak_password" -> "Пароль должен быть не короче 8 символов"
        "invalid_login" -> "Логин: 3–32 символа, латиница, цифры и _"
        "invalid_name" -> "Укажите имя"
        "login_taken" -> "Этот логин уже занят"
        "invalid_credentials" -> "Неверный логин или пароль"
        "invalid_google_token" -> "Google не подтвердил вход, попробуйте ещё раз"
        "invalid_google_ticket" -> "Время на завершение вышло, войдите через Google ещё раз"
        "invalid_invite" -> "Код приглашения неверный, истёк или уже использован"
        "own_invite" -> "Это ваш собственный код"
        "google_taken" -> "Этот аккаунт Google уже привязан к другому пользователю"
        "google_only" -> "Аккаунт входит только через Google, отвязать нельзя"
        "google_disabled" -> "Вход через Google на этом сервере не настроен"
        "quota_exceeded" -> "Закончилось место (лимит 20 ГБ)"
        "file_too_large" -> "Файл больше 2 ГБ"
        "account_disabled" -> "Аккаунт заблокирован"
        "not_a_contact" -> "Можно добавлять только своих контактов"
        "file_expired" -> "Срок хранения файла истёк"
        "admin_only" -> "Это может только администратор"
        else -> e.message ?: "Ошибка ${e.status}"
    }
    is ConnectException,
    is UnknownHostException,
    is SocketTimeoutException,
    is UnresolvedAddressException -> "Нет связи с сервером"
    else -> e.message ?: e::class.simpleName ?: ""
}

/**
 * Needed because this extension and the top-level describe(Throwable) would both compile to a
 * static method taking one Throwable.
 */
@JvmName("describeThis")
fun Throwable.describe() = describe(this)

/**
 * Used for weekday and month names; the numeric patterns use the default locale.
 */
private val ru = Locale.forLanguageTag("ru")
/**
 * Read on every call, so a change of the system default zone affects later labels.
 */
private fun getZone(): ZoneId = ZoneId.systemDefault()

fun timeOf(epochMillis: Long): String =
    DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(epochMillis).atZone(getZone()))

/** Компактная дата/время в списке чатов: «10:42»/«вт»/«14 мар»/«03.01.25». */
fun shortWhen(epochMillis: Long): String {
    val t = Instant.ofEpochMilli(epochMillis).atZone(getZone())
    val day = t.toLocalDate()
    val today = LocalDate.now(getZone())
    // Cases are tried in order. Today shows the time, and the six days before today show a
    // weekday. Other dates in this year show day and month, and anything else shows a
    // two-digit-year date. Example: on a Friday, the Saturday six days back shows a weekday, but
    // the Friday a week ago falls through.
    return when {
        day == today -> DateTimeFormatter.ofPattern("HH:mm").format(t)
        day.isAfter(today.minusDays(7)) -> DateTimeFormatter.ofPattern("EEE", ru).format(t)
        day.year == today.year -> DateTimeFormatter.ofPattern("d MMM", ru).format(t)
        else -> DateTimeFormatter.ofPattern("dd.MM.yy").format(t)
    }
}

/**
 * Without this name it would clash with the getter of the isMuted extension property, which also
 * compiles to isMuted(ChatDto).
 */
@JvmName("isMutedChat")
fun isMuted(chat: ChatDto) = chat.isMuted

/**
 * Muted only while mutedUntil lies in the future, so a null or past timestamp means not muted.
 */
val ChatDto.isMuted: Boolean
    get() { val until = mutedUntil; return until != null && until > System.currentTimeMillis() }

fun dayOf(epochMillis: Long): LocalDate = Instant.ofEpochMilli(epochMillis).atZone(getZone()).toLocalDate()
/**
 * Keeps this extension apart from dayOf(Long) in bytecode.
 */
@JvmName("dayOfThis")
fun Long.dayOf() = dayOf(this)

/** Разделитель дней в ленте: «Сегодня» / «Вчера» / полная дата. */
fun dayLabel(day: LocalDate): String {
    val today = LocalDate.now(getZone())
    // Compares with equals against today and yesterday in the current zone.
    return when (day) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> DateTimeFormatter.ofPattern("d MMMM yyyy", ru).format(day)
    }
}

fun humanSize(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    var value = bytes.toDouble()
    var i = 0
    // Stops at ГБ, so very large sizes stay in ГБ. Example: 1536 gives 1.5 КБ, while 1023 stays in
    // the integer branch as 1023 Б.
    while (value >= 1024 && i < units.lastIndex) { value /= 1024; i++ }
    return if (i == 0) "$bytes Б" else "%.1f %s".format(value, units[i])
}

fun expiresIn(epochMillis: Long?): String {
    if (epochMillis == null) return "хранится бессрочно"
    // Floor division, so 30 minutes left gives 0 hours and 30 minutes past gives -1.
    val hours = Math.floorDiv(epochMillis - System.currentTimeMillis(), 3_600_000L)
    return when {
        hours < 0 -> "срок хранения истёк"
        // Under a day the count is raised to at least 1, so 30 minutes left reads as 1 ч.
        hours < 24 -> "ещё ${hours.coerceAtLeast(1)} ч"
        else -> "ещё ${(hours + 23) / 24} дн."
    }
}

/**
 * Статус присутствия: «в сети» / «был(а) 5 мин. назад» / «был(а) вчера в 14:05» /
 * «был(а) 03.01.25».
 */
fun lastSeenText(online: Boolean, lastSeenAt: Long?): String {
    if (online) return "в сети"
    val ts = lastSeenAt ?: return "был(а) давно"
    // Integer minutes. A timestamp ahead of the local clock gives a negative value and reads as
    // just now.
    val mins = (System.currentTimeMillis() - ts) / 60_000
    val at = Instant.ofEpochMilli(ts).atZone(getZone())
    val today = LocalDate.now(getZone())
    // The first hour is shown in minutes. After that, the calendar day decides between a clock
    // time, yesterday with a time, or a date.
    return when {
        mins < 1 -> "был(а) только что"
        mins < 60 -> "был(а) $mins мин. назад"
        at.toLocalDate() == today -> "был(а) в ${DateTimeFormatter.ofPattern("HH:mm").format(at)}"
        at.toLocalDate() == today.minusDays(1) ->
            "был(а) вчера в ${DateTimeFormatter.ofPattern("HH:mm").format(at)}"
        else -> "был(а) ${DateTimeFormatter.ofPattern("dd.MM.yy").format(at)}"
    }
}

/** Длительность: «0:42» / «12:05» / «1:02:05». */
fun durationText(ms: Long): String {
    // Truncates to whole seconds, and hours are not capped. Example: 3_725_000 ms gives 3725 s, so
    // h=1, m=2, s=5 and the result is 1:02:05.
    val total = ms / 1000
    val h = total / 3600
    val m = (total / 60) % 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Файл истёк — по статусу сервера или локально по expiresAt. */
val FileDto.isExpired: Boolean
    get() {
        val at = expiresAt
        return status == FileStatus.EXPIRED || (at != null && at < System.currentTimeMillis())
    }

/**
 * Avoids a clash with the isExpired property getter, which compiles to isExpired(FileDto).
 */
@JvmName("isExpiredFile")
fun isExpired(file: FileDto) = file.isExpired

/** Системная запись → «Иван добавил(а): …». */
fun systemText(raw: String, chat: ChatDto, meId: Long): String {
    // JSON that fails to decode yields an empty string instead of an exception.
    val event = runCatching { json.decodeFromString(SystemEvent.serializer(), raw) }.getOrNull() ?: return ""
    // The current user becomes Вы. A null id, or an id missing from the chat's members, becomes
    // Участник.
    fun name(id: Long?): String = when {
        id != null && id == meId -> "Вы"
        else -> chat.members.firstOrNull { it.id == id }?.displayName ?: "Участник"
    }
    val actor = name(event.actorId)
    val users = event.userIds.joinToString { name(it) }
    // Own actions use first-person plural verbs, and others use the actor's name with a gendered
    // verb ending. Unknown event names give an empty string.
    return when (event.event) {
        "created" -> "${if (event.actorId == meId) "Вы создали" else "$actor создал(а)"} группу «${event.title}»"
        "title_changed" -> "${if (event.actorId == meId) "Вы переименовали" else "$actor переименовал(а)"} группу в «${event.title}»"
        "members_added" -> "${if (event.actorId == meId) "Вы добавили" else "$actor добавил(а)"}: $users"
        "member_left" -> "${if (event.actorId == meId) "Вы покинули" else "$actor покинул(а)"} группу"
        "member_removed" -> "${if (event.actorId == meId) "Вы удалили" else "$actor удалил(а)"}: $users"
        else -> ""
    }
}

/**
 * ignoreUnknownKeys lets events that carry extra fields still decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/** Текст превью сообщения с необязательным префиксом отправителя. */
fun previewOf(message: MessageDto, chat: ChatDto, meId: Long, withSender: Boolean = true): String {
    // System records never get a sender prefix.
    if (message.kind == MessageKind.SYSTEM) return systemText(message.text, chat, meId)
    val who = if (withSender) previewSender(message, chat, meId) else null
    return (who?.let { "$it: " } ?: "") + previewBody(message)
}

/** Префикс превью: «Вы» для своих сообщений; в группах — имя отправителя. */
fun previewSender(message: MessageDto, chat: ChatDto, meId: Long): String? = when {
    // Order matters. Saved chats get no prefix even for own messages, and own messages elsewhere
    // get Вы. In groups the prefix is the sender's name, or null if the sender is no longer among
    // the members. Other chat types get no prefix.
    message.kind == MessageKind.SYSTEM -> null
    chat.type == ChatType.SAVED -> null
    message.senderId == meId -> "Вы"
    chat.type == ChatType.GROUP ->
        chat.members.firstOrNull { it.id == message.senderId }?.displayName
    else -> null
}

/** Тело превью без префикса отправителя. */
fun previewBody(message: MessageDto): String {
    if (message.kind == MessageKind.SYSTEM) return ""
    if (message.deleted) return "Сообщение удалено"
    // The first non-blank line of text wins over attachments; blank text falls through to the
    // attachment summary.
    message.text.lineSequence().firstOrNull { it.isNotBlank() }?.let { return it }
    val attachments = message.attachments
    return when {
        attachments.isEmpty() -> ""
        // Reached only for a non-empty list. Example: three image attachments give the photo icon
        // with the count 3.
        attachments.all { it.mime.startsWith("image/") } ->
            if (attachments.size == 1) "🖼 Фото" else "🖼 ${attachments.size} фото"
        attachments.all { it.mime.startsWith("video/") } ->
            if (attachments.size == 1) "📹 Видео" else "📹 ${attachments.size} видео"
        // смешанные вложения перечисляются по именам
        else -> attachments.joinToString { "📎 " + it.name }
    }
}

/**
 * Unlike previewSender, a sender missing from the members gets a fallback label instead of null.
 */
fun senderName(message: MessageDto, chat: ChatDto): String =
    chat.members.firstOrNull { it.id == message.senderId }?.displayName ?: "Бывший участник"
