/*
 * Covers contacts, invite codes, group creation and content shared into the app from outside.
 * befriend links two API clients by having one accept the other's contact invite, and open goes
 * through the main menu. Codes copied in the UI are read back from the clipboard and redeemed
 * through the API, whose call throws if the code is refused, so those tests end by proving the
 * code works.
 */
package mess.android

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.IntentCompat
import androidx.test.platform.app.InstrumentationRegistry
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.runBlocking
import mess.client.Client
import mess.client.MemoryTokens
import mess.client.MessApi
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.DeviceInfo
import mess.shared.InviteKind
import mess.shared.RegisterRequest
import mess.shared.SendMessageRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PeopleTest : AppTest() {
    private val store get() = app.session.value!!.store

    /**
     * a makes a contact invite and b accepts it.
     */
    private fun befriend(a: Client, b: Client) = runBlocking { b.api.acceptContact(a.api.createInvite(InviteKind.CONTACT).code) }

    private fun open(item: String) {
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * The text of the clipboard's first item; the !! throws if nothing was copied.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test fun contactsOpenChatsAndExchangeCodes() {
        val alice = account("alice")
        val bob = account("bob")
        befriend(alice, bob)
        signIn("alice")
        open("Контакты")
        // A contact row shows the display name and the login joined by a spaced dot.
        waitFor("Bob  ·  bob")
        // Alice, who is not the admin, does not see the registration-code action.
        rule.onNodeWithText("Код для регистрации нового человека").assertDoesNotExist()
        rule.onNodeWithText("Bob  ·  bob").performClick()
        waitUntil { app.visibleChatId != null }
        assertEquals(ChatType.DIRECT, store.chats.value.first { it.id == app.visibleChatId }.type)
        rule.activity.onBackPressedDispatcher.onBackPressed()

        val dave = runBlocking { account("dave").api.createInvite(InviteKind.CONTACT).code }
        // A bad code shows the error. The real code, with a leading space and a trailing newline,
        // is still accepted.
        type("Код от другого человека", "WRONG")
        rule.onNodeWithText("Добавить").performClick()
        waitFor("Код приглашения неверный, истёк или уже использован")
        type("Код от другого человека", " $dave\n")
        rule.onNodeWithText("Добавить").performClick()
        waitFor("Dave  ·  dave")

        rule.onNodeWithText("Мой код").performClick()
        // Retries the scroll until it succeeds, then copies the code shown.
        waitUntil { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Копировать")) }.isSuccess }
        rule.onNodeWithText("Копировать").performClick()
        // Carol redeems the copied code; the call throws if it is refused.
        runBlocking { account("carol").api.acceptContact(clipboard()) }
    }

    @Test fun anAdminMakesRegistrationCodesToCopyAndSend() {
        signIn("admin", "admin-pass")
        open("Контакты")
        rule.onNodeWithText("Код для регистрации нового человека").performClick()
        waitFor("Код для регистрации (одноразовый, 3 дня):")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Отправить"))
        rule.onNodeWithText("Копировать").performClick()
        val code = clipboard()
        rule.onNodeWithText("Отправить").performClick()
        // Sending goes through a chooser, whose wrapped ACTION_SEND text ends with the copied
        // code.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("зарегистрируйся с кодом: $code"))
        // A fresh client with in-memory tokens registers erin with that code.
        runBlocking { MessApi(server.url, OkHttp, MemoryTokens()) {}.register(RegisterRequest(code, "erin", "password1", "Erin", DeviceInfo("test", "android"))) }
    }

    @Test fun aNewGroupNeedsANameAndMembersAndOpens() {
        val alice = account("alice")
        val bob = account("bob")
        befriend(alice, bob)
        befriend(alice, account("carol"))
        signIn("alice")
        open("Создать группу")
        waitFor("Bob")
        type("Название", "Team")
        // With a name but no member picked, Создать stays disabled.
        rule.onNodeWithText("Создать").assertIsNotEnabled()
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText("Создать").performClick()
        // Carol is a contact but is not picked, so bob's view of the group has two members, alice
        // and bob.
        waitUntil { store.chats.value.any { it.id == app.visibleChatId && it.title == "Team" } }
        val team = runBlocking { bob.api.chats() }.single { it.id == app.visibleChatId }
        assertEquals(2, team.members.size)
    }

    @Test fun sharedTextAndFilesGoToThePickedChat() {
        val alice = account("alice")
        val bob = account("bob")
        befriend(alice, bob)
        val chatId = runBlocking { bob.api.createChat(CreateChatRequest(ChatType.DIRECT, listOf(alice.me.id))).id }
        runBlocking { bob.api.send(chatId, SendMessageRequest("m1", "hi")) }
        signIn("alice")
        waitFor("Bob")
        val file = File(app.cacheDir, "note.txt").apply { writeText("shared bytes") }
        val intent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look at this").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        // The share intent reaches the running activity as a new intent. The chat list then shows
        // a summary of one file plus text, and tapping a chat sends them.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        waitFor("файлов: 1, текст")
        rule.onNodeWithText("Bob").performClick()
        waitUntil { app.visibleChatId == chatId }
        waitUntil { runBlocking { bob.api.messagesBefore(chatId, null) }.messages.any { it.text == "look at this" } }
        val sent = runBlocking { bob.api.messagesBefore(chatId, null) }.messages.first { it.text == "look at this" }
        // The text and the file arrive as one message.
        assertEquals("note.txt", sent.attachments.single().name)
        assertEquals("shared bytes", runBlocking { bob.api.bytes(sent.attachments.single().id) }.decodeToString())
        // Back then returns to the screen titled Mess.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Mess")
    }
}
