package mess.android

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import mess.client.Client
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.InviteKind
import mess.shared.SendMessageRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class NotificationTest : AppTest() {
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun say(client: Client, chatId: Long, text: String) =
        runBlocking { client.api.send(chatId, SendMessageRequest(java.util.UUID.randomUUID().toString(), text)) }

    /** alice signs in to the app; bob, outside it, has a direct chat with her. */
    private fun bobsChat(): Pair<Client, Long> {
        val alice = account("alice")
        val bob = account("bob")
        val chatId = runBlocking {
            bob.api.acceptContact(alice.api.createInvite(InviteKind.CONTACT).code)
            bob.api.createChat(CreateChatRequest(ChatType.DIRECT, listOf(alice.me.id))).id
        }
        say(bob, chatId, "first")
        signIn("alice")
        waitFor("first")
        return bob to chatId
    }

    @Test fun aMessageFromSomeoneElsePostsOneThatOpensTheChat() {
        val (bob, chatId) = bobsChat()
        say(bob, chatId, "are you there?")
        rule.waitUntil(10_000) { posted.isNotEmpty() }
        val notification = posted.single()
        assertEquals("Bob", shadowOf(notification).contentTitle)
        assertEquals("are you there?", shadowOf(notification).contentText)
        val open = shadowOf(notification.contentIntent).savedIntent
        rule.runOnUiThread { ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ClassParameter.from(Intent::class.java, open)) }
        rule.waitUntil(10_000) { app.visibleChatId == chatId }
    }

    @Test fun noneForTheChatOnScreenAMutedChatOrOnesOwn() {
        val (bob, chatId) = bobsChat()
        rule.onNodeWithText("Bob").performClick()
        rule.waitUntil(10_000) { app.visibleChatId == chatId }
        say(bob, chatId, "while you look")
        val store = app.session.value!!.store
        rule.waitUntil(10_000) { store.chats.value.first { it.id == chatId }.lastMessage?.text == "while you look" }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitUntil(10_000) { app.visibleChatId == null }
        runBlocking { store.mute(chatId, 1) }
        say(bob, chatId, "muted")
        rule.waitUntil(10_000) { store.chats.value.first { it.id == chatId }.lastMessage?.text == "muted" }
        runBlocking { store.mute(chatId, 0) }
        store.send(chatId, "my own")
        rule.waitUntil(10_000) { store.chats.value.first { it.id == chatId }.lastMessage?.text == "my own" }
        Thread.sleep(300)
        assertTrue(posted.isEmpty())
    }
}
