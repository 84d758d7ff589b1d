/*
 * Checks the notifications the app posts for incoming messages, read through Robolectric's shadow
 * of NotificationManager. bobsChat gives a direct chat whose first message is already on alice's
 * screen, so later counts concern only what bob sends afterwards. One test opens the chat from a
 * notification's intent. The other confirms nothing is posted for the chat on screen, a muted chat
 * or alice's own message.
 */
package mess.android

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import mess.client.Client
import mess.client.direct
import mess.client.say
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class NotificationTest : AppTest() {
    /**
     * A getter, so each read lists everything posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** alice signs in to the app; bob, outside it, has a direct chat with her. */
    private fun bobsChat(): Pair<Client, Long> {
        val bob = account("bob")
        val chatId = direct(bob, account("alice"))
        bob.say(chatId, "first")
        signIn("alice")
        waitFor("first")
        return bob to chatId
    }

    @Test fun aMessageFromSomeoneElsePostsOneThatOpensTheChat() {
        val (bob, chatId) = bobsChat()
        bob.say(chatId, "are you there?")
        waitUntil { posted.isNotEmpty() }
        val notification = posted.single()
        assertEquals("Bob", shadowOf(notification).contentTitle)
        assertEquals("are you there?", shadowOf(notification).contentText)
        // The intent saved behind the notification's tap is fed to the activity's onNewIntent,
        // called by reflection on the UI thread, as a tap would deliver it.
        val open = shadowOf(notification.contentIntent).savedIntent
        rule.runOnUiThread { ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ClassParameter.from(Intent::class.java, open)) }
        waitUntil { app.visibleChatId == chatId }
    }

    @Test fun noneForTheChatOnScreenAMutedChatOrOnesOwn() {
        val (bob, chatId) = bobsChat()
        rule.onNodeWithText("Bob").performClick()
        waitUntil { app.visibleChatId == chatId }
        bob.say(chatId, "while you look")
        val store = app.session.value!!.store
        // Each case waits until the store shows the message, so the app has handled it before the
        // next step.
        waitUntil { store.chats.value.first { it.id == chatId }.lastMessage?.text == "while you look" }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { app.visibleChatId == null }
        runBlocking { store.mute(chatId, 1) }
        bob.say(chatId, "muted")
        waitUntil { store.chats.value.first { it.id == chatId }.lastMessage?.text == "muted" }
        runBlocking { store.mute(chatId, 0) }
        store.send(chatId, "my own")
        waitUntil { store.chats.value.first { it.id == chatId }.lastMessage?.text == "my own" }
        // Gives a late notification time to appear before asserting that none was posted.
        Thread.sleep(300)
        assertTrue(posted.isEmpty())
    }
}
