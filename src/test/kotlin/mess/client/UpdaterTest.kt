/*
 * Checks Updater against the StubServer serving a releases folder. publish writes the artifact and
 * a release.json naming it with its size and SHA-256 hex. The tests then drive check to pick a
 * state, download to fetch and verify, and await for Ready or Failed. They cover resuming from a
 * partial file, rejecting a bad checksum and treating a release that is not newer as none.
 */
package mess.client

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mess.stubs.server.StubConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Top level so the superclass's StubConfig and both tests share one folder.
 */
private val releases = tempDir()
/**
 * 2,000,000 bytes of fixed content, so a half-length part file is exactly 1,000,000 bytes.
 */
private val apk = ByteArray(2_000_000) { (it * 7).toByte() }

/** A release folder as the server publishes it: release.json beside the artifact. */
private fun publish(bytes: ByteArray, sha: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }) {
    File(releases, "mess-9.apk").writeBytes(bytes)
    // Version 9 is higher than the 8 given to Updater, so check reports it as Available.
    val release = AppRelease(9, "1.9", "2026-12-01", "Новое", android = Artifact("mess-9.apk", bytes.size.toLong(), sha))
    File(releases, "release.json").writeText(Json.encodeToString(AppRelease.serializer(), release))
}

class UpdaterTest : ServerTest(StubConfig(releasesDir = releases)) {
    private val dir = tempDir()
    private fun updater(client: Client) = Updater(client.api, 8, { it.android }, dir, client.scope)

    @Test fun aNewerReleaseDownloadsResumingACutPart() {
        publish(apk)
        val admin = admin()
        val updater = updater(admin)
        runBlocking { updater.check() }
        assertEquals(9, (updater.state.value as UpdateState.Available).release.versionCode)
        // A part file named version-name.part with the first half; download should continue from
        // it, so its first nonzero progress is at least 0.5.
        File(dir, "9-mess-9.apk.part").writeBytes(apk.copyOf(1_000_000))
        val progress = java.util.concurrent.CopyOnWriteArrayList<Float>()
        val collector = admin.scope.launchCollect(updater.state) { (it as? UpdateState.Downloading)?.progress?.takeIf { p -> p > 0 }?.let(progress::add) }
        updater.download()
        val ready = await { updater.state.value as? UpdateState.Ready }
        collector.cancel()
        assertTrue(ready.file.readBytes().contentEquals(apk))
        assertTrue("resumed from the middle: $progress", progress.first() >= 0.5f)
        // Once the file is Ready, check keeps that state instead of offering the release again.
        runBlocking { updater.check() }
        assertTrue(updater.state.value is UpdateState.Ready)
    }

    @Test fun aCorruptDownloadFailsAndAnOlderReleaseIsNone() {
        // The published checksum is not apk's, so the downloaded file fails verification.
        publish(apk, sha = "0".repeat(64))
        val admin = admin()
        val updater = updater(admin)
        runBlocking { updater.check() }
        updater.download()
        val failed = await { updater.state.value as? UpdateState.Failed }
        assertEquals("Файл обновления повреждён, попробуйте ещё раз", failed.reason)
        // The failed download leaves nothing in the download folder.
        assertTrue(dir.listFiles()!!.isEmpty())
        // Version 8 is not above the 8 given to Updater, so check gives None.
        File(releases, "release.json").writeText(Json.encodeToString(AppRelease.serializer(), AppRelease(8, "1.8", android = Artifact("x", 1, ""))))
        runBlocking { updater.check() }
        assertEquals(UpdateState.None, updater.state.value)
    }
}
