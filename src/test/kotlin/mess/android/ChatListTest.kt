/*
 * Robolectric tests of the chat list screen against the stub server, run through the AppTest
 * helpers. In most tests alice signs in through the app while bob is a second account driven
 * through the client core, so changes bob makes reach the app over the server. Each test then acts
 * on the screen and waits for text or for store state. The releases directory is handed to the
 * stub server so the update test can publish a release file.
 */
package mess.android

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mess.client.AppRelease
import mess.client.Artifact
import mess.client.isMuted
import mess.client.tempDir
import mess.shared.ChatType
import mess.client.direct
import mess.client.say
import mess.stubs.server.StubConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * A file-level value, because the superclass constructor argument cannot read instance members; it
 * is therefore one directory for every test in the process.
 */
private val releases = tempDir()

class ChatListTest : AppTest(StubConfig(releasesDir = releases)) {
    // The getter dereferences the session with !!, so it may be used only after signIn has made
    // one.
    private val store get() = app.session.value!!.store
    // Matches nodes that have a sibling with "Выйти", meaning entries inside the drawer. This
    // tells the drawer's "Избранное" apart from the chat row of the same name.
    private val inDrawer = hasAnySibling(hasText("Выйти"))

    /** alice (in the app) and bob (outside it) are contacts with a direct chat; returns its id. */
    private fun aliceAndBob(): Pair<mess.client.Client, Long> {
        val bob = account("bob")
        return bob to direct(bob, account("alice"))
    }

    @Test fun rowsShowTheChatAndOpenIt() {
        val (bob, chatId) = aliceAndBob()
        bob.say(chatId, "hello there")
        signIn("alice")
        waitFor("Mess")
        waitFor("hello there")
        rule.onNodeWithText("Bob").assertExists()
        // "1" is the unread badge left by bob's single message.
        rule.onNodeWithText("1").assertExists()
        store.setDraft(chatId, "unsent words")
        waitFor("Черновик: unsent words")
        store.setDraft(chatId, "")
        bob.online()
        // Bob has to be online before his typing event is sent; the row then shows the typing
        // text, because typing outranks the draft and the preview.
        runBlocking { bob.store.typing(chatId) }
        waitFor("печатает…")
        rule.onNodeWithText("Bob").performClick()
        waitUntil { app.visibleChatId == chatId }
    }

    @Test fun searchFindsChatsAndLoadedMessages() {
        val (bob, chatId) = aliceAndBob()
        bob.say(chatId, "the quarterly report")
        signIn("alice")
        waitFor("the quarterly report")
        // The test waits until the chat's messages are in alice's store, because the search is
        // expected to find them there, and not only in the chat's last message.
        waitUntil { store.messages.value[chatId]?.items?.isNotEmpty() == true }
        rule.onNodeWithContentDescription("Поиск").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor("Ничего не найдено")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("quarterly")
        // "Сообщения" is the section header over message hits, so its presence shows that a
        // message matched.
        waitFor("Сообщения")
        rule.onNodeWithText("the quarterly report").performClick()
        waitUntil { app.visibleChatId == chatId }
    }

    @Test fun selectionPinsMutesAndArchives() {
        val (bob, chatId) = aliceAndBob()
        bob.say(chatId, "hi")
        signIn("alice")
        waitFor("Bob")
        rule.onNodeWithText("Bob").performTouchInput { longClick() }
        rule.onNodeWithText("Выбрано 1").assertExists()
        rule.onNodeWithContentDescription("Закрепить").performClick()
        // Pinning is checked by the chat moving to first place and by pinnedAt being set.
        waitUntil { store.chats.value.first().id == chatId && store.chats.value.first().pinnedAt != null }
        rule.onNodeWithText("Bob").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Без звука").performClick()
        rule.onNodeWithText("Без звука на 8 часов").performClick()
        waitUntil { store.chats.value.first { it.id == chatId }.isMuted }
        rule.onNodeWithText("Bob").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Включить уведомления").performClick()
        waitUntil { !store.chats.value.first { it.id == chatId }.isMuted }
        // A left swipe on the row archives the chat with no selection step.
        rule.onNodeWithText("Bob").performTouchInput { swipeLeft() }
        waitUntil { store.chats.value.first { it.id == chatId }.archived }
        rule.onNodeWithText("Архив").performClick()
        rule.onNodeWithText("Bob").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Вернуть из архива").performClick()
        waitUntil { !store.chats.value.first { it.id == chatId }.archived }
        rule.waitForIdle()
        // Back leaves the archive view, so Bob's row should show again in the main list.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Bob")
        // The saved chat can be pinned, but it offers neither mute nor archive in selection mode.
        rule.onNode(hasText("Избранное") and !inDrawer).performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Закрепить").assertExists()
        rule.onNodeWithContentDescription("Без звука").assertDoesNotExist()
        rule.onNodeWithContentDescription("В архив").assertDoesNotExist()
    }

    @Test fun theDrawerOpensEachPlace() {
        signIn("admin", "admin-pass")
        waitFor("Избранное")
        // Each pair is a drawer item and a text that its screen is expected to show; "Создать
        // группу" is recognized by its "Название" field.
        for ((item, shows) in listOf("Мой профиль" to "Мой профиль", "Контакты" to "Контакты", "Создать группу" to "Название")) {
            rule.onNodeWithContentDescription("Меню").performClick()
            rule.onNodeWithText(item).performClick()
            waitFor(shows)
            rule.activity.onBackPressedDispatcher.onBackPressed()
        }
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNode(hasText("Избранное") and inDrawer).performClick()
        // Choosing "Избранное" in the drawer must open the store's SAVED chat.
        waitUntil { app.visibleChatId == store.chats.value.first { it.type == ChatType.SAVED }.id }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Выйти").performClick()
        waitFor("Войти")
    }

    @Test fun theUpdateBannerDownloadsAndInstalls() {
        // Values wrap as bytes (0..127, then -128..), so the content is not uniform; sha is the
        // lowercase hex of its SHA-256.
        val apk = ByteArray(300_000) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        File(releases, "release.json").writeText(Json.encodeToString(AppRelease.serializer(),
            AppRelease(9, "1.9", notes = "Новое в 1.9", android = Artifact("mess-9.apk", apk.size.toLong(), sha))))
        // The reversed bytes keep the declared size but not the hash, so the first download has to
        // be reported as corrupt.
        File(releases, "mess-9.apk").writeBytes(apk.reversedArray())
        signIn("admin", "admin-pass")
        waitFor("Доступна версия 1.9")
        rule.onNodeWithText("Новое в 1.9").assertExists()
        rule.onNodeWithText("Скачать").performClick()
        waitFor("Файл обновления повреждён, попробуйте ещё раз")
        // The correct bytes are written before retrying, so the second download matches the hash.
        File(releases, "mess-9.apk").writeBytes(apk)
        rule.onNodeWithText("Повторить").performClick()
        waitFor("Версия 1.9 скачана")
        rule.onNodeWithText("Установить").performClick()
        // Robolectric records the started activity instead of launching it, so its action, APK
        // MIME type and data URI can be checked.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertNotNull(install.data)
    }
}
