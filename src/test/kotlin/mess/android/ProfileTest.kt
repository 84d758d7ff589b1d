/*
 * Tests the user's own profile, other users' profiles and group profiles. Setup happens through
 * the API before the app signs in: contacts and chat make the members contacts of the owner and
 * create the chat. openProfile opens a chat from the list and then its profile from the title.
 * show scrolls the profile's list to a node, retrying while it cannot be reached. One test
 * composes thumbnailBitmap on its own to check what a failed photo fetch shows.
 */
package mess.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import mess.android.ui.thumbnailBitmap
import mess.client.Bytes
import mess.client.Client
import mess.client.eventually
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.InviteKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    private val store get() = app.session.value!!.store

    /**
     * Each client in others accepts its own invite from a.
     */
    private fun contacts(a: Client, vararg others: Client) = runBlocking {
        others.forEach { it.api.acceptContact(a.api.createInvite(InviteKind.CONTACT).code) }
    }

    private fun chat(owner: Client, type: ChatType, vararg members: Client, title: String? = null): Long {
        // Members become the owner's contacts before the chat naming them is created.
        contacts(owner, *members)
        return runBlocking { owner.api.createChat(CreateChatRequest(type, members.map { it.me.id }, title)).id }
    }

    /** Opens [title]'s chat from the chat list, then its profile from the chat's title. */
    private fun openProfile(title: String, chatId: Long) {
        waitFor(title)
        rule.onNodeWithText(title).performClick()
        waitUntil { app.visibleChatId == chatId }
        // The same text is now the chat's title, since the list is no longer shown.
        rule.onNodeWithText(title).performClick()
    }

    private fun show(text: String) = show(hasText(text))

    /** Waits for a node matching [m] and scrolls the profile's list to it. */
    private fun show(m: SemanticsMatcher) {
        // The first scrollable node on screen is taken as the profile's list.
        val list = rule.onAllNodes(hasScrollToNodeAction()).onFirst()
        // Up to 50 tries 200 ms apart, about ten seconds. The last call outside the loop lets a
        // lasting failure throw its own error.
        repeat(50) { if (runCatching { list.performScrollToNode(m) }.isSuccess) return; Thread.sleep(200) }
        list.performScrollToNode(m)
    }

    @Test fun myProfileSavesNameBioAndAvatar() {
        account("alice")
        signIn("alice")
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Мой профиль").performClick()
        waitFor("@alice")
        type("Имя", "Alice L")
        type("О себе", "Down the rabbit hole")
        rule.onNodeWithText("Сохранить").performClick()
        // Saving must reach the store's profile.
        waitUntil { store.profile.value.run { displayName == "Alice L" && bio == "Down the rabbit hole" } }
        val photo = File(app.cacheDir, "me.jpg")
        // An 8 by 8 bitmap compressed into a real JPEG file for the picker result.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        rule.onNodeWithTag("profileAvatar").performClick()
        rule.onNodeWithText("Выбрать фото").performClick()
        val activity = shadowOf(rule.activity)
        // Answers the photo picker the app started with the file's URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil { store.profile.value.avatarId != null }
        rule.onNodeWithTag("profileAvatar").performClick()
        rule.onNodeWithText("Удалить фото").performClick()
        waitUntil { store.profile.value.avatarId == null }
        // With the photo removed, no node is described by the user's name any more.
        waitUntil { rule.onAllNodesWithContentDescription("Alice L").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aPhotoWhoseFetchFailsShowsNoneInsteadOfTheOldOne() {
        val alice = account("alice")
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The avatar is set through alice's store, outside the app's UI.
        runBlocking { alice.store.setAvatar(Bytes("me.bin", jpeg.toByteArray())) }
        val thumbnailId = mutableStateOf(alice.store.profile.value.avatarThumbId)
        // Replaces the activity's content with a text driven only by thumbnailBitmap. thumbnailId
        // is snapshot state, so changing it recomposes.
        rule.runOnUiThread { rule.activity.setContent { Text(if (thumbnailBitmap(alice.store, thumbnailId.value) == null) "no photo" else "photo") } }
        waitFor("photo")
        // An id with nothing behind it: the result must become null rather than keep the earlier
        // photo.
        thumbnailId.value = "missing"
        waitFor("no photo")
    }

    @Test fun anotherUsersProfileShowsInfoSharedFilesAndWrites() {
        val alice = account("alice")
        val bob = account("bob")
        val chatId = chat(bob, ChatType.DIRECT, alice)
        // Bob's bio, two links (one without a scheme) and a message with a PDF and a JPEG are sent
        // through his store. eventually waits until his pending queue has gone out.
        runBlocking { bob.store.updateProfile(bio = "Builds things") }
        bob.store.send(chatId, "see https://example.com/page")
        bob.store.send(chatId, "and www.example.org/more")
        bob.store.send(chatId, "", listOf(Bytes("report.pdf", ByteArray(10), "application/pdf"), Bytes("pic.jpg", ByteArray(10), "image/jpeg")))
        bob.online()
        eventually { bob.store.pending.value.isEmpty() }
        signIn("alice")
        openProfile("Bob", chatId)
        waitFor("@bob")
        rule.onNodeWithText("в сети").assertExists()
        rule.onNodeWithText("Builds things").assertExists()
        // The image shows under its file name as content description; Файлы and Ссылки switch the
        // list to documents and to links.
        show(hasContentDescription("pic.jpg"))
        rule.onNodeWithText("Файлы").performScrollTo().performClick()
        show("report.pdf")
        rule.onNodeWithText("Ссылки").performScrollTo().performClick()
        show("example.com")
        show("example.org")
        show("Написать сообщение")
        rule.onNodeWithText("Написать сообщение").performClick()
        // Написать сообщение returns to the same direct chat.
        waitUntil { app.visibleChatId == chatId }
    }

    @Test fun groupProfileRenamesAddsRemovesAndLeaves() {
        val alice = account("alice")
        val bob = account("bob")
        val carol = account("carol")
        // Alice owns Team with bob, while carol is only a contact, to be added later.
        val chatId = chat(alice, ChatType.GROUP, bob, title = "Team")
        contacts(alice, carol)
        signIn("alice")
        openProfile("Team", chatId)
        waitFor("2 участника")
        type("Название", "Dream Team")
        rule.onNodeWithText("Сохранить").performClick()
        waitUntil { store.chats.value.first { it.id == chatId }.title == "Dream Team" }
        // Adding carol raises the count to 3. Removing bob through the button inside his row
        // brings it back to 2.
        rule.onNodeWithText("Добавить участников").performScrollTo().performClick()
        waitFor("Carol")
        rule.onNodeWithText("Carol").performScrollTo().performClick()
        rule.onNodeWithText("Добавить выбранных").performScrollTo().performClick()
        waitFor("3 участника")
        show("Bob")
        rule.onNode(hasContentDescription("Удалить из группы") and hasParent(hasText("Bob"))).performClick()
        waitFor("2 участника")
        show("Покинуть группу")
        // Leaving removes the chat from alice's store and returns to the screen titled Mess.
        rule.onNodeWithText("Покинуть группу").performClick()
        waitUntil { store.chats.value.none { it.id == chatId } }
        waitFor("Mess")
    }

    @Test fun membersComeMeFirstThenOnlineThenByNameAndOnlyTheOwnerRemoves() {
        val zoe = account("zoe")
        val adam = account("adam")
        val bob = account("bob")
        val yan = account("yan")
        // Zoe owns Team with adam, bob and yan, and bob owns Club with zoe.
        val team = chat(zoe, ChatType.GROUP, adam, bob, yan, title = "Team")
        val club = chat(bob, ChatType.GROUP, zoe, title = "Club")
        bob.online()
        yan.online()
        signIn("zoe")
        openProfile("Team", team)
        show("Adam")
        // The row tops must go down in this order: zoe first, marked as herself, then the online
        // bob and yan by name, then the offline adam, even though his name sorts first.
        val tops = listOf("Zoe (вы)", "Bob", "Yan", "Adam").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        // The owner gets a remove button on each of the three others and none on herself.
        rule.onAllNodesWithContentDescription("Удалить из группы").assertCountEquals(3)
        rule.onNode(hasContentDescription("Удалить из группы") and hasParent(hasText("Zoe (вы)"))).assertDoesNotExist()
        // Tapping her own row keeps the group profile up.
        rule.onNodeWithText("Zoe (вы)").performClick()
        rule.onNodeWithText("Группа").assertExists()
        // Another member's row opens his profile, whose Написать сообщение opens a direct chat
        // with him.
        rule.onNodeWithText("Adam").performClick()
        waitFor("@adam")
        rule.onNodeWithText("Написать сообщение").performClick()
        waitUntil {
            store.chats.value.any { c -> c.id == app.visibleChatId && c.type == ChatType.DIRECT && c.members.any { it.id == adam.me.id } }
        }
        repeat(4) { rule.activity.onBackPressedDispatcher.onBackPressed() }
        openProfile("Club", club)
        waitFor("2 участника")
        // Zoe is a member of Club but bob owns it, so she sees no remove buttons.
        rule.onAllNodesWithContentDescription("Удалить из группы").assertCountEquals(0)
    }
}
