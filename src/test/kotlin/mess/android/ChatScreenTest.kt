/*
 * Exercises the chat screen under Robolectric. The app is signed in as alice, while bob is a
 * second client outside the UI who sends, types, reads and inspects messages through the API. Most
 * tests begin with open, which links the two as contacts, creates their direct chat, seeds it,
 * signs alice in and taps into the chat, so visibleChatId already names it. Each step is then
 * confirmed on screen through semantics matchers, or on the server through history and bobSees,
 * which poll a client's view of the chat. The last test calls chatRows directly with built
 * messages to pin down row order, day headers and run joining.
 */
package mess.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import mess.android.ui.DayRow
import mess.android.ui.MessageItem
import mess.android.ui.chatRows
import mess.client.Bytes
import mess.client.Client
import mess.client.PendingMessage
import mess.client.UploadSource
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.InviteKind
import mess.shared.MessageDto
import mess.shared.MessageKind
import mess.shared.SendMessageRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatScreenTest : AppTest() {
    /**
     * Re-read from the current session on every access, so it throws until signIn has created one.
     */
    private val store get() = app.session.value!!.store
    private val composer get() = rule.onNodeWithTag("composer")
    /**
     * Lazy, so each account is created the first time a test uses it.
     */
    private val alice by lazy { account("alice") }
    private val bob by lazy { account("bob") }

    /**
     * Sends as c with a fresh random UUID in the request's first field. It blocks until the API
     * returns the stored message, whose seq and id later steps read.
     */
    private fun say(c: Client, chat: Long, text: String, files: List<String> = emptyList(), replyTo: Long? = null) =
        runBlocking { c.api.send(chat, SendMessageRequest(UUID.randomUUID().toString(), text, files, replyTo)) }

    /**
     * Called with no cursor. Tests use it to check what the server holds rather than what is on
     * screen.
     */
    private fun history(c: Client, chat: Long) = runBlocking { c.api.messagesBefore(chat, null).messages }

    /** Waits for [get] to give a value; the main looper runs meanwhile. */
    private fun <T : Any> until(get: () -> T?): T {
        var value: T? = null
        // Each poll stores its result, so the value returned is the one that ended the wait. The
        // !! relies on waitUntil returning only after the check has passed.
        waitUntil { value = get(); value != null }
        return value!!
    }

    private fun bobSees(chat: Long, test: (MessageDto) -> Boolean) = waitUntil { history(bob, chat).any(test) }

    /**
     * first throws if alice's store does not list the chat yet.
     */
    private fun chatOf(id: Long) = store.chats.value.first { it.id == id }

    /** Bob's direct chat with alice, where bob says [lines] and [before] runs; alice signs in and opens it. */
    private fun open(vararg lines: String, before: (Long) -> Unit = {}): Long {
        // Alice accepts bob's contact invite before bob creates the direct chat naming her as its
        // member.
        val chat = runBlocking {
            alice.api.acceptContact(bob.api.createInvite(InviteKind.CONTACT).code)
            bob.api.createChat(CreateChatRequest(ChatType.DIRECT, listOf(alice.me.id))).id
        }
        // All seeding happens before alice signs in, so the app finds these messages as existing
        // history. The lines are sent first, so anything before sends comes after them.
        lines.forEach { say(bob, chat, it) }
        before(chat)
        signIn("alice")
        waitFor("Bob")
        rule.onNodeWithText("Bob").performClick()
        // Returns only once the app reports this chat as visible, so callers can act inside it
        // straight away.
        waitUntil { app.visibleChatId == chat }
        return chat
    }

    /**
     * A long press opens the message's menu. The text must match exactly one node, or
     * onNodeWithText fails.
     */
    private fun menu(text: String, item: String) {
        rule.onNodeWithText(text).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Goes through the activity's back dispatcher, the same path a system back press takes.
     */
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed()

    @Test fun theTopBarShowsWhoAndOpensTheProfile() {
        val chat = open("hi")
        // B stands alone in the title. Before bob connects, the subtitle shows a last-seen text;
        // it then switches to online, and to the typing notice while he types.
        rule.onNodeWithText("B").assertExists()
        waitFor("был(а)", substring = true)
        bob.online()
        waitFor("в сети")
        runBlocking { bob.store.typing(chat) }
        waitFor("печатает…")
        // Tapping the title opens bob's profile. Back from there lands in the same chat, while the
        // toolbar's Назад arrow leaves for the chat list.
        rule.onNodeWithText("Bob").performClick()
        waitFor("Написать сообщение")
        back()
        waitUntil { app.visibleChatId == chat }
        rule.onNodeWithContentDescription("Назад").performClick()
        waitUntil { app.visibleChatId == null }
        // The group is created while alice is on the list, so its row must appear live. Its header
        // shows the member count and the system message about its creation.
        val group = runBlocking { bob.api.createChat(CreateChatRequest(ChatType.GROUP, listOf(alice.me.id), "Team")).id }
        waitFor("Team")
        rule.onNodeWithText("Team").performClick()
        waitUntil { app.visibleChatId == group }
        waitFor("2 участника")
        waitFor("Bob создал(а) группу «Team»")
    }

    @Test fun historyPagesBackTakesNewMessagesLiveAndIsRead() {
        // Seeds 60 messages; the first screen ends at the newest, Привет 59.
        val chat = open(*Array(60) { "Привет $it" })
        waitFor("Привет 59")
        val new = say(bob, chat, "Новое")
        waitFor("Новое")
        // Bob polls until the server records alice as having read Новое, showing that an open chat
        // marks new arrivals read.
        waitUntil { runBlocking { bob.api.chats() }.first { it.id == chat }.readByOthersSeq == new.seq }
        // Scrolling near the top of what is loaded makes the app fetch older messages. The wait
        // expects all 60 seeded messages plus Новое, 61 items.
        rule.onNodeWithTag("messages").performScrollToIndex(50)
        waitUntil { store.messages.value[chat]!!.items.size == 61 }
        // One day header for today over 61 messages gives 62 rows, so index 61 is the last row,
        // the header, and Привет 0 sits next to it.
        rule.onNodeWithTag("messages").performScrollToIndex(61)
        waitFor("Привет 0")
        waitFor("Сегодня")
        // Away from the bottom, bob's next message shows up as a node reading 1. Tapping it brings
        // Ещё into view, and the chat's read marks then catch up.
        say(bob, chat, "Ещё")
        waitFor("1")
        rule.onNodeWithText("1").performClick()
        waitFor("Ещё")
        waitUntil { chatOf(chat).lastReadSeq == chatOf(chat).lastSeq }
        waitUntil { chatOf(chat).unreadCount == 0 }
    }

    @Test fun theComposerSendsTextAndFilesKeepsTheDraftAndSignalsTyping() {
        val chat = open("hi")
        bob.online()
        // Typing in the composer reaches bob as alice typing in this chat.
        composer.performTextInput("черновик")
        waitUntil { alice.me.id in bob.store.typing.value[chat].orEmpty() }
        back()
        // Matches the Saved chat's row and excludes a node with the same text that has a Выйти
        // sibling.
        rule.onNode(hasText("Избранное") and !hasAnySibling(hasText("Выйти"))).performClick()
        waitUntil { app.visibleChatId.let { it != null && it != chat } }
        // The draft belongs to bob's chat only: the other chat shows none, and coming back
        // restores it.
        rule.onNode(hasSetTextAction() and hasText("черновик")).assertDoesNotExist()
        back()
        rule.onNodeWithText("Bob").performClick()
        rule.onNode(hasSetTextAction() and hasText("черновик")).assertExists()
        rule.onNodeWithContentDescription("Отправить").performClick()
        val sent = until { history(bob, chat).firstOrNull { it.text == "черновик" } }
        // Sending empties this chat's draft; orEmpty also covers the entry being gone.
        assertEquals("", store.drafts.value[chat].orEmpty())
        // Bob's read mark travels back to alice's store as readByOthersSeq.
        runBlocking { bob.api.markRead(chat, sent.seq) }
        waitUntil { chatOf(chat).readByOthersSeq == sent.seq }

        val file = File(app.cacheDir, "notes.txt").apply { writeText("заметки") }
        rule.onNodeWithContentDescription("Прикрепить").performClick()
        // No picker app runs here. The test takes the intent the app started for a result, checks
        // it is ACTION_GET_CONTENT, and answers it with the file's URI as a picker would.
        val activity = shadowOf(rule.activity)
        val pick = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        activity.receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Only one file was sent, so the first attachment in bob's history is that file. Its bytes
        // are fetched to compare with what was written.
        val attached = until { history(bob, chat).flatMap { it.attachments }.firstOrNull() }
        assertEquals("notes.txt", attached.name)
        assertEquals("заметки", String(runBlocking { bob.api.bytes(attached.id) }))
    }

    /** Two upload pieces; the second waits at [gate], which says whether it is read or fails. */
    private class Gated : UploadSource {
        override val name = "big.bin"
        override val mime = "application/octet-stream"
        /**
         * 1 shl 20 is 1048576 bytes.
         */
        override val size = 1L shl 20
        /**
         * Channel() with no capacity is a rendezvous channel: each send from the test suspends
         * until a read takes the value, so the test cannot run ahead of the upload.
         */
        val gate = Channel<Boolean>()
        override suspend fun read(offset: Long, length: Int): ByteArray {
            // A read at offset 0 returns at once. Every later read needs its own Boolean, and
            // false makes it throw.
            if (offset > 0 && !gate.receive()) error("read failed")
            // Zero-filled, since only the length matters here.
            return ByteArray(length)
        }
    }

    @Test fun aSendShowsItsProgressAndAFailedOneRetriesOrGoes() {
        val chat = open("hi")
        val file = Gated()
        store.send(chat, "подпись", listOf(file))
        // With the first of two pieces read and the second held at the gate, progress sits at
        // exactly 0.5 of 0..1.
        val half = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.5f, 0f..1f))
        waitUntil { rule.onAllNodes(half).fetchSemanticsNodes().isNotEmpty() }
        // false makes the held read throw, so the message is marked Не отправлено and offers
        // Повторить and Удалить.
        runBlocking { file.gate.send(false) }
        waitFor("Не отправлено")
        rule.onNodeWithText("Повторить").performClick()
        // The retried upload reads past offset 0 again and blocks until this true arrives.
        runBlocking { file.gate.send(true) }
        bobSees(chat) { it.text == "подпись" && it.attachments.size == 1 }
        // Once the message is sent, no failed label remains.
        waitUntil { rule.onAllNodes(hasText("Не отправлено")).fetchSemanticsNodes().isEmpty() }
        // A second failing send, this time removed with Удалить: the pending list empties and its
        // caption leaves the screen.
        val doomed = Gated()
        store.send(chat, "лишнее", listOf(doomed))
        runBlocking { doomed.gate.send(false) }
        waitFor("Не отправлено")
        rule.onNodeWithText("Удалить").performClick()
        waitUntil { store.pending.value.isEmpty() }
        rule.onNodeWithText("лишнее").assertDoesNotExist()
    }

    @Test fun theMenuRepliesEditsCopiesAndDeletes() {
        // Bob's two lines come first, then alice's own Моё from before, so Моё is her only message
        // here.
        val chat = open("Как у тебя дела сегодня?", "Пока") { say(alice, it, "Моё") }
        waitFor("Моё")
        // For bob's message the menu offers copying and replying, but neither Изменить nor
        // Удалить.
        rule.onNodeWithText("Пока").performTouchInput { longClick() }
        rule.onNodeWithText("Изменить").assertDoesNotExist()
        rule.onNodeWithText("Удалить").assertDoesNotExist()
        rule.onNodeWithText("Копировать").performClick()
        assertEquals("Пока", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // Replying shows a banner naming bob, and the sent reply carries the quoted text on the
        // server.
        menu("Пока", "Ответить")
        waitFor("В ответ Bob")
        composer.performTextInput("ответ")
        rule.onNodeWithContentDescription("Отправить").performClick()
        bobSees(chat) { it.text == "ответ" && it.reply?.text == "Пока" }
        // Swiping a message left also starts a reply, and Отменить clears the banner without
        // sending.
        rule.onNodeWithText("Как у тебя дела сегодня?").performTouchInput { swipeLeft() }
        waitFor("В ответ Bob")
        rule.onNodeWithContentDescription("Отменить").performClick()
        rule.onNodeWithText("В ответ Bob").assertDoesNotExist()
        // Editing loads the message into the composer under Редактирование; saving sets editedAt
        // on the server.
        menu("Моё", "Изменить")
        waitFor("Редактирование")
        composer.performTextClearance()
        composer.performTextInput("Моё!")
        rule.onNodeWithContentDescription("Сохранить").performClick()
        bobSees(chat) { it.text == "Моё!" && it.editedAt != null }
        // Deleting keeps a row in the chat, which now reads Сообщение удалено.
        menu("Моё!", "Удалить")
        bobSees(chat) { it.deleted }
        waitFor("Сообщение удалено")
    }

    @Test fun forwardingSavingAndSelection() {
        val chat = open("Эй", "Раз") { say(alice, it, "Два") }
        waitFor("Два")
        // Alice's Saved chat, found by its type in her store.
        val saved = store.chats.value.first { it.type == ChatType.SAVED }.id
        fun savedTexts() = history(alice, saved).map { it.text }
        // Starts selection through the menu on the first text, then taps the rest; the header
        // counts them.
        fun pick(vararg texts: String) {
            menu(texts[0], "Выбрать")
            texts.drop(1).forEach { rule.onNodeWithText(it).performClick() }
            waitFor("Выбрано ${texts.size}")
        }
        menu("Эй", "Переслать")
        // Forwarding opens a chat picker, and choosing Избранное copies Эй there. В избранное
        // saves in one step.
        rule.onNodeWithText("Избранное").performClick()
        waitUntil { savedTexts() == listOf("Эй") }
        menu("Раз", "В избранное")
        waitUntil { savedTexts() == listOf("Эй", "Раз") }
        pick("Раз", "Два")
        // In selection mode a tap toggles: Раз leaves the selection (2 to 1) and comes back (1 to
        // 2).
        rule.onNodeWithText("Раз").performClick()
        waitFor("Выбрано 1")
        rule.onNodeWithText("Раз").performClick()
        waitFor("Выбрано 2")
        // Back clears the selection but stays in bob's chat.
        back()
        waitFor("Bob")
        assertEquals(chat, app.visibleChatId)
        // The messages are picked as Два then Раз, yet Saved receives Раз then Два, the chat's
        // order.
        pick("Два", "Раз")
        rule.onNodeWithText("Переслать").performClick()
        rule.onNodeWithText("Избранное").performClick()
        waitUntil { savedTexts() == listOf("Эй", "Раз", "Раз", "Два") }
        // Bob's message can't be deleted by alice; her own still is.
        pick("Раз", "Два")
        rule.onNodeWithContentDescription("Удалить").performClick()
        waitUntil { history(bob, chat).any { it.deleted } }
        assertEquals(listOf("Эй", "Раз"), history(bob, chat).filter { !it.deleted }.map { it.text })
    }

    @Test fun aQuoteJumpsBackThroughOlderPages() {
        // Bob's first message, 110 more after it, then a reply quoting the first, so the original
        // starts far outside the loaded messages.
        val chat = open { chat ->
            val first = say(bob, chat, "Самое первое")
            repeat(110) { say(bob, chat, "Привет $it") }
            say(bob, chat, "Цитата", replyTo = first.id)
        }
        waitFor("Цитата")
        // At first only the quote inside Цитата has this text. Tapping it pages back until Привет
        // 0, sent right after the original, is on screen.
        rule.onNodeWithText("Самое первое").performClick()
        waitFor("Привет 0")
    }

    @Test fun attachmentsDownloadOpenAndLiveLongerForTheirOwner() {
        val chat = open { chat ->
            fun attach(c: Client, name: String) = say(c, chat, "", listOf(runBlocking { c.api.upload(Bytes(name, "hello file".toByteArray(), "text/plain")) }.id))
            attach(bob, "doc.txt")
            attach(alice, "mine.txt")
        }
        waitFor("doc.txt")
        // The clickable node beside the file name. It is searched in the unmerged tree, where the
        // name is a separate sibling.
        val button = rule.onNode(hasClickAction() and hasAnySibling(hasText("doc.txt")), useUnmergedTree = true)
        button.performClick()
        // The first tap downloads the file into the app's external Downloads directory; walk also
        // searches its subfolders.
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        waitUntil { dir.walk().any { it.name == "doc.txt" && it.readText() == "hello file" } }
        // The test keeps tapping and drains the started activities until one is ACTION_VIEW,
        // skipping any others.
        val view = until {
            button.performClick()
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        }
        assertEquals("text/plain", view.type)
        // Exactly one retention option is on screen. Choosing the unlimited one clears expiresAt
        // on the attachment of the last message in alice's history.
        rule.onNodeWithText("Хранить дольше").performClick()
        rule.onNodeWithText("Хранить бессрочно").performClick()
        waitUntil { history(alice, chat).last().attachments.single().expiresAt == null }
        waitFor("хранится бессрочно", substring = true)
    }

    @Test fun rowsPutADayOverEachDayAndJoinOnlyRunsOfOneSenderAndDay() {
        // A null sender makes a system message. The sixth argument, c plus seq, is matched against
        // pending keys, and the time is taken in the device zone.
        fun m(seq: Long, sender: Long?, at: LocalDateTime) = MessageDto(
            seq, 1, seq, seq, sender, "c$seq", if (sender == null) MessageKind.SYSTEM else MessageKind.TEXT, "t", null,
            at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), null, false, emptyList(),
        )
        // At 23:56, messages 1 and 2 fall on one day, and message 3, five minutes later at 00:01,
        // starts the next.
        val night = LocalDate.of(2024, 3, 1).atTime(23, 56)
        val messages = listOf(
            m(1, 1, night), m(2, 1, night.plusMinutes(2)), m(3, 1, night.plusMinutes(5)), m(4, 2, night.plusMinutes(6)),
            m(5, null, night.plusMinutes(7)), m(6, 2, night.plusMinutes(8)), m(7, 2, night.plusMinutes(14)), m(8, 2, night.plusMinutes(16)),
        )
        // Pending c8 shares message 8's key and is dropped, so only new stays, as the newest row.
        val pending = listOf(PendingMessage("c8", 1, "t", emptyList()), PendingMessage("new", 1, "t", emptyList()))
        // ^ marks a row joined to the one above it and v a row joined to the one below.
        val rows = chatRows(messages, pending).map {
            when (it) {
                is DayRow -> it.day.toString()
                is MessageItem -> "${it.message.seq}" + (if (it.run.joinedAbove) "^" else "") + (if (it.run.joinedBelow) "v" else "")
                else -> "pending " + it.key
            }
        }
        // Rows run newest first, each day's header after its messages. New is dated today. 8 and 7
        // join (same sender, two minutes apart), while 7 and 6 do not (six minutes apart). 5 is a
        // system message. 3 and 2 share sender 1 but not the day, and 2 and 1 join.
        assertEquals(
            listOf("pending new", LocalDate.now().toString(), "8^", "7v", "6", "5", "4", "3", "2024-03-02", "2^", "1v", "2024-03-01"),
            rows,
        )
    }
}
