/*
 * Turns cached chats and messages into chat-list rows and search results. chatRowData builds one
 * row from a chat, the signed-in user, the ids of members who are typing and any draft.
 * searchChats filters chats by title or by other members' names and logins, and searchMessages
 * scans loaded messages across chats.
 */
package mess.ui

import mess.client.ChatMessages
import mess.client.displayTitle
import mess.client.isMuted
import mess.client.previewBody
import mess.client.previewSender
import mess.client.shortWhen
import mess.client.systemText
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MessageKind
import mess.shared.UserDto

/**
 * Логика строки списка чатов: превью, кто пишет, статус доставки.
 */
fun chatRowData(
    chat: ChatDto,
    me: UserDto,
    typingIds: Set<Long>,
    draft: String?,
): ChatRowData {
    val last = chat.lastMessage
    // The first member who is not me; it is null if none exists, and it only feeds the online
    // flag.
    val peer = chat.members.firstOrNull { it.id != me.id }

    val typing: String? = when {
        typingIds.isEmpty() -> null
        // In groups, the first word of each typing member's name is joined with ", " before the
        // verb. Other chats show only the verb.
        chat.type == ChatType.GROUP -> chat.members
            .filter { typingIds.contains(it.id) }
            .joinToString { it.displayName.substringBefore(' ') } + " печатает…"
        else -> "печатает…"
    }

    val sender = last?.let { previewSender(it, chat, me.id) }
    val preview = when {
        last == null -> ""
        last.kind == MessageKind.SYSTEM -> systemText(last.text, chat, me.id).orEmpty()
        else -> previewBody(last)
    }

    val ticks: Ticks? = last?.let {
        if (it.senderId == me.id && it.kind == MessageKind.TEXT && chat.type != ChatType.SAVED) {
            // Ticks show only on my own text messages outside the saved chat. A message with seq
            // 42 is READ when readByOthersSeq is 42 and SENT when it is 41.
            if (it.seq <= chat.readByOthersSeq) Ticks.READ else Ticks.SENT
        } else null
    }

    // A blank draft counts as none; otherwise only its first line is kept. Time stays empty when
    // the chat has no last message.
    return ChatRowData(
        title = displayTitle(chat, me),
        sender = sender,
        preview = preview,
        draft = draft?.takeIf { it.isNotBlank() }?.lineSequence()?.first(),
        typing = typing,
        time = last?.createdAt?.let { shortWhen(it) }.orEmpty(),
        ticks = ticks,
        unread = chat.unreadCount,
        muted = chat.isMuted,
        pinned = chat.pinnedAt != null,
        online = chat.type == ChatType.DIRECT && (peer?.online == true),
    )
}

/** Поиск среди чатов (имя, логин, название группы). */
fun searchChats(chats: List<ChatDto>, me: UserDto, query: String): List<ChatDto> {
    val needle = query.trim()
    // An empty or whitespace-only query returns the same list unchanged.
    if (needle.isEmpty()) return chats
    return chats.filter { chat ->
        displayTitle(chat, me).contains(needle, ignoreCase = true) ||
            chat.members.any {
                it.id != me.id &&
                    (it.displayName.contains(needle, ignoreCase = true) ||
                        it.login.contains(needle, ignoreCase = true))
            }
    }
}

/**
 * Поиск по сообщениям в кэше. Возвращает совпадения, новые — первыми; пустой
 * запрос (меньше двух символов) — пустой список.
 */
fun searchMessages(
    chats: List<ChatDto>,
    loaded: Map<Long, ChatMessages>,
    query: String,
    limit: Int = 50,
): List<MessageHit> {
    val needle = query.trim()
    // A query shorter than two characters after trimming gives no hits.
    if (needle.length < 2) return emptyList()
    val byId = chats.associateBy { it.id }
    // Loaded chats missing from chats are skipped. Hits from all chats are sorted together, newest
    // first, so limit caps the total rather than each chat.
    return loaded.flatMap { (chatId, chatMessages) ->
        val chat = byId[chatId] ?: return@flatMap emptyList<MessageHit>()
        chatMessages.items
            .filter { message ->
                !message.deleted && message.kind == MessageKind.TEXT &&
                    (message.text.contains(needle, ignoreCase = true) ||
                        message.attachments.any { it.name.contains(needle, ignoreCase = true) })
            }
            .map { MessageHit(chat, it) }
    }.sortedByDescending { it.message.createdAt }.take(limit)
}
