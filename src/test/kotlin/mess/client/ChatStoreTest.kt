/*
 * Exercises ChatStore end to end against the StubServer, with accounts made by ServerTest: the
 * chat list, live events, sends with uploads, retries, message actions, paging, drafts, groups,
 * chat settings, profile, file expiry and the cached snapshot. Most checks poll with eventually or
 * await, because store state changes as events arrive on the live connection or as background
 * refreshes finish. Plain asserts follow suspend calls that the test expects to have updated the
 * state before they return. Other users' messages are usually sent with say, straight through the
 * API, so only the account under test goes through the store.
 */
package mess.client

import kotlinx.coroutines.runBlocking
import mess.shared.ChatType
import mess.shared.SharedKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatStoreTest : ServerTest() {
    /**
     * An empty list when the chat has no loaded messages yet.
     */
    private fun Client.items(chatId: Long) = store.messages.value[chatId]?.items.orEmpty()
    /**
     * first throws when the chat is absent; inside eventually or await that throw counts as not
     * ready yet.
     */
    private fun Client.chat(chatId: Long) = store.chats.value.first { it.id == chatId }

    @Test fun theChatListLoadsAndAMessageArrivesLive() {
        val (alice, bob) = register("alice") to register("bob")
        val chatId = direct(alice, bob)
        // Sent before alice connects, so it reaches her through the list load; hence one unread.
        bob.say(chatId, "first")
        alice.online()
        eventually { alice.chat(chatId).lastMessage?.text == "first" }
        // A direct chat's title for alice is the other member's name, which register made "Bob" by
        // capitalising the login.
        assertEquals("Bob", alice.chat(chatId).displayTitle(alice.me))
        assertTrue(alice.store.chats.value.any { it.type == ChatType.SAVED })
        assertEquals(1, alice.chat(chatId).unreadCount)
        bob.say(chatId, "live")
        eventually { alice.items(chatId).any { it.text == "live" } }
    }

    @Test fun typingPresenceAndReadMarksArrive() {
        val (alice, bob) = register("alice") to register("bob")
        val chatId = direct(alice, bob)
        alice.online()
        bob.online()
        // Presence needs both clients connected.
        eventually { alice.chat(chatId).members.first { it.id == bob.me.id }.online }
        runBlocking { bob.store.typing(chatId) }
        eventually { bob.me.id in alice.store.typing.value[chatId].orEmpty() }
        alice.say(chatId, "read me")
        eventually { bob.items(chatId).isNotEmpty() }
        runBlocking { bob.store.markRead(chatId) }
        // The read mark equals the seq of the last message bob has loaded.
        eventually { alice.chat(chatId).readByOthersSeq == bob.items(chatId).last().seq }
        // Cancelling bob's scope and closing his api drops his connection, which alice sees as
        // offline.
        bob.close()
        eventually { !alice.chat(chatId).members.first { it.id == bob.me.id }.online }
    }

    @Test fun sendTextAndFilesWithProgress() {
        val alice = register("alice")
        // refreshAll fills the chat list first, so the saved chat can be found.
        val saved = runBlocking { alice.store.refreshAll(); alice.store.chats.value.first { it.type == ChatType.SAVED }.id }
        val progress = java.util.concurrent.CopyOnWriteArrayList<Float>()
        // Records the first pending entry's progress each time pending emits; the assert then
        // wants at least two values, never falling.
        val collector = alice.scope.launchCollect(alice.store.pending) { list -> list.firstOrNull()?.progress?.let(progress::add) }
        // 1,300,000 bytes, large enough for the test to expect more than one progress value.
        val file = Bytes("big.bin", ByteArray(1_300_000) { it.toByte() })
        // The text is sent with spaces around it and is looked for trimmed below.
        alice.store.send(saved, "  with a file  ", listOf(file, Bytes("pic.jpg", ByteArray(10), "image/jpeg")))
        eventually { alice.items(saved).any { it.text == "with a file" } && alice.store.pending.value.isEmpty() }
        collector.cancel()
        assertTrue("progress $progress", progress.size >= 2 && progress.zipWithNext().all { (a, b) -> a <= b })
        val sent = alice.items(saved).last()
        assertEquals(listOf("big.bin", "pic.jpg"), sent.attachments.map { it.name })
        // Only the image/jpeg file gets a thumbnail, since Bytes gives a preview only for image
        // types.
        assertNotNull(sent.attachments[1].thumbnailId)
        assertTrue(runBlocking { alice.api.bytes(sent.attachments[0].id) }.contentEquals(file.data))
    }

    @Test fun aFailedSendStaysUntilRetryOrDiscard() {
        val alice = register("alice")
        val saved = runBlocking { alice.store.refreshAll(); alice.store.chats.value.first { it.type == ChatType.SAVED }.id }
        // failures = 1 makes the first read throw, so the send fails.
        alice.store.send(saved, "retry me", listOf(Bytes("a.bin", ByteArray(10), failures = 1)))
        val failed = await { alice.store.pending.value.firstOrNull()?.takeIf { it.failed } }
        // After 300 ms the entry is still there and still failed, so the store did not retry by
        // itself in that time.
        Thread.sleep(300)
        assertTrue(alice.store.pending.value.single().failed)
        // The retried read succeeds because Bytes has used up its one failure.
        alice.store.retry(failed.clientMsgId)
        eventually { alice.items(saved).any { it.text == "retry me" } && alice.store.pending.value.isEmpty() }
        alice.store.send(saved, "discard me", listOf(Bytes("b.bin", ByteArray(10), failures = 1)))
        val other = await { alice.store.pending.value.firstOrNull()?.takeIf { it.failed } }
        alice.store.discard(other.clientMsgId)
        // Discard clears pending at once and the message never reaches the chat.
        assertTrue(alice.store.pending.value.isEmpty())
        assertFalse(alice.items(saved).any { it.text == "discard me" })
    }

    @Test fun replyEditDeleteForwardAndSave() {
        val (alice, bob) = register("alice") to register("bob")
        val chatId = direct(alice, bob)
        bob.say(chatId, "question\nmore")
        runBlocking { alice.store.refreshAll(); alice.store.open(chatId) }
        val question = alice.items(chatId).single()
        alice.store.send(chatId, "answer", replyTo = question)
        val answer = await { alice.items(chatId).firstOrNull { it.text == "answer" } }
        // The reply preview keeps only "question", the first line of "question\nmore".
        assertEquals("question", answer.reply!!.text)
        assertEquals("Bob", answer.reply!!.senderName)
        runBlocking { alice.store.edit(answer, "better answer") }
        // edit and delete update the loaded items before they return, so plain asserts follow
        // them.
        assertNotNull(alice.items(chatId).first { it.id == answer.id }.editedAt)
        runBlocking { alice.store.delete(alice.items(chatId).first { it.id == answer.id }) }
        // A deleted message stays in the list, marked deleted.
        assertTrue(alice.items(chatId).first { it.id == answer.id }.deleted)
        val group = runBlocking { alice.store.createGroup("Team", listOf(bob.me.id)) }
        // The group is opened first so its messages are loaded for the check below.
        runBlocking { alice.store.open(group.id); alice.store.forward(listOf(question), group.id) }
        assertEquals("Bob", alice.items(group.id).last().forwardedFrom)
        runBlocking { alice.store.saveToFavorites(question) }
        val saved = alice.store.chats.value.first { it.type == ChatType.SAVED }
        // The saved copy keeps both lines, read back through the API.
        assertEquals("question\nmore", runBlocking { alice.api.messagesBefore(saved.id, null) }.messages.last().text)
    }

    @Test fun olderPagesLoadAndReadMarksAndDraftsStay() {
        val (alice, bob) = register("alice") to register("bob")
        val chatId = direct(alice, bob)
        repeat(60) { bob.say(chatId, "m$it") }
        runBlocking { alice.store.refreshAll(); alice.store.open(chatId) }
        // Sixty messages exist but only 50 load on open; one loadOlder brings the other 10, oldest
        // first.
        assertEquals(50, alice.items(chatId).size)
        runBlocking { alice.store.loadOlder(chatId) }
        assertEquals((0 until 60).map { "m$it" }, alice.items(chatId).map { it.text })
        assertFalse(alice.store.messages.value[chatId]!!.hasOlder)
        runBlocking { alice.store.markRead(chatId); alice.store.refreshAll() }
        // refreshAll after markRead lets the chat list show zero unread.
        assertEquals(0, alice.chat(chatId).unreadCount)
        alice.store.setDraft(chatId, "draft")
        assertEquals("draft", alice.store.drafts.value[chatId])
        // A blank draft removes the entry instead of storing it.
        alice.store.setDraft(chatId, " ")
        assertNull(alice.store.drafts.value[chatId])
    }

    @Test fun groupsAndChatSettings() {
        val (alice, bob, carol) = Triple(register("alice"), register("bob"), register("carol"))
        direct(alice, bob)
        direct(alice, carol)
        val group = runBlocking { alice.store.refreshAll(); alice.store.createGroup("Team", listOf(bob.me.id)) }
        runBlocking {
            alice.store.renameGroup(group.id, "Crew")
            alice.store.setGroupAvatar(group.id, Bytes("g.jpg", ByteArray(20), "image/jpeg"))
            alice.store.addMembers(group.id, listOf(carol.me.id))
        }
        // A refresh that an earlier change set off may land after a later one: the list comes right in the end.
        eventually { alice.chat(group.id).run { title == "Crew" && avatarThumbId != null && members.size == 3 } }
        // removeMember and leave are followed by polls or direct checks, and the group ends with
        // alice alone.
        runBlocking { alice.store.removeMember(group.id, carol.me.id) }
        eventually { alice.chat(group.id).members.size == 2 }
        bob.online()
        eventually { bob.store.chats.value.any { it.id == group.id } }
        runBlocking { bob.store.leave(group.id) }
        assertFalse(bob.store.chats.value.any { it.id == group.id })
        runBlocking { alice.store.refreshAll() }
        assertEquals(1, alice.chat(group.id).members.size)
        runBlocking { alice.store.open(group.id) }
        // The first message is the creation event; systemText shows it for alice with the name
        // given at creation, "Team", not the later "Crew".
        assertEquals("Вы создали группу «Team»", systemText(alice.items(group.id).first().text, alice.chat(group.id), alice.me.id))

        runBlocking { alice.store.pin(group.id, true) }
        // A pinned chat moves to the top of the list.
        eventually { alice.store.chats.value.first().id == group.id }
        runBlocking { alice.store.archive(group.id, true); alice.store.mute(group.id, 1) }
        eventually { alice.chat(group.id).archived && alice.chat(group.id).isMuted }
        // Passing 1 or -1 leaves the chat muted; 0 unmutes it.
        runBlocking { alice.store.mute(group.id, -1) }
        assertTrue(alice.chat(group.id).isMuted)
        runBlocking { alice.store.mute(group.id, 0); alice.store.pin(group.id, false) }
        eventually { !alice.chat(group.id).isMuted && alice.chat(group.id).pinnedAt == null }
    }

    @Test fun profileAndFileStorage() {
        val alice = register("alice")
        runBlocking {
            alice.store.updateProfile("Alice A", "about me")
            alice.store.setAvatar(Bytes("me.jpg", ByteArray(30), "image/jpeg"))
        }
        eventually { alice.store.me.run { bio == "about me" && avatarThumbId != null } }
        runBlocking { alice.store.removeAvatar() }
        eventually { alice.store.me.avatarId == null }
        val saved = runBlocking { alice.store.refreshAll(); alice.store.chats.value.first { it.type == ChatType.SAVED }.id }
        // Empty text, one attachment only.
        alice.store.send(saved, "", listOf(Bytes("doc.pdf", ByteArray(5), "application/pdf")))
        val file = await { alice.items(saved).lastOrNull()?.attachments?.firstOrNull() }
        runBlocking { alice.store.extend(file, 30) }
        val longer = runBlocking { alice.api.messagesBefore(saved, null) }.messages.last().attachments.single()
        // Extending by 30 should move expiry more than 29 days (29 × 86,400,000 ms) past the old
        // time, one day short of 30.
        assertTrue(longer.expiresAt!! > file.expiresAt!! + 29L * 86_400_000)
        // Passing null clears the expiry.
        runBlocking { alice.store.extend(file, null) }
        assertNull(runBlocking { alice.api.messagesBefore(saved, null) }.messages.last().attachments.single().expiresAt)
        assertEquals(1, runBlocking { alice.api.shared(saved, SharedKind.FILES, null) }.messages.size)
    }

    @Test fun theCachedSnapshotComesBackOnlyForItsAccount() {
        val (alice, bob) = register("alice") to register("bob")
        val chatId = direct(alice, bob)
        alice.online()
        eventually { alice.store.chats.value.any { it.id == chatId } }
        alice.store.setDraft(chatId, "unsent")
        // Waits until the draft has been written into the cached snapshot.
        eventually { alice.cache.snapshot?.contains("unsent") == true }
        // No server is expected on port 1, so the new stores can fill only from alice's cache.
        val offline = MessApi("http://127.0.0.1:1", io.ktor.client.engine.okhttp.OkHttp, MemoryTokens()) {}
        val again = ChatStore(offline, alice.me, alice.scope, alice.cache).apply { start() }
        eventually { again.chats.value.any { it.id == chatId } && again.drafts.value[chatId] == "unsent" }
        // bob's store over the same cache stays empty: the snapshot comes back only for the
        // account that wrote it.
        val other = ChatStore(offline, bob.me, alice.scope, alice.cache).apply { start() }
        // A fixed wait, since the check is for something not arriving.
        Thread.sleep(500)
        assertTrue(other.chats.value.isEmpty())
        offline.close()
    }
}
