/*
 * Persists the signed-in session as JSON and keeps it in memory, so a load after any save or clear
 * never touches the disk. save and clear update memory first, then queue the disk work on a single
 * daemon thread, so writes land in call order. When the JSON file is missing or unreadable, load
 * falls back to an older Keystore-encrypted file and migrates it: it saves the session as JSON and
 * deletes the old file.
 */
package mess.android

import android.content.Context
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json
import mess.client.StoredSession
import mess.client.TokenStore

class AndroidTokenStore(context: Context) : TokenStore {
    private val file = File(context.filesDir, "session.json")
    private val legacyFile = File(context.filesDir, "session.bin")
    private val json = Json { ignoreUnknownKeys = true }
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "session-writer").apply { isDaemon = true }
    }

    @Volatile
    private var cached: StoredSession? = null

    @Volatile
    private var settled = false

    override fun load(): StoredSession? {
        cached?.let { return it }
        // After save or clear, memory holds the whole truth, so a null cache here means the
        // session was cleared and is not reread from disk.
        if (settled) return null

        val session = runCatching {
            json.decodeFromString(StoredSession.serializer(), file.readText())
        }.getOrNull() ?: readLegacy()?.also { migrated ->
            save(migrated)
            writer.execute { legacyFile.delete() }
        }

        session?.let { cached = it }
        return session
    }

    override fun save(session: StoredSession) {
        cached = session
        settled = true
        writer.execute {
            // A queued write is skipped if a later save or clear has replaced cached, so only the
            // newest session reaches the disk.
            if (cached === session) {
                val tmp = File(file.parentFile, "${file.name}.tmp")
                tmp.writeText(json.encodeToString(StoredSession.serializer(), session))
                if (!tmp.renameTo(file)) Log.w("Mess", "Could not save the session")
            }
        }
    }

    override fun clear() {
        cached = null
        settled = true
        writer.execute {
            file.delete()
            legacyFile.delete()
        }
    }

    /**
     * Reads the old Keystore-encrypted session on its own thread, waiting at most three
     * seconds; any failure is logged and treated as no session.
     */
    private fun readLegacy(): StoredSession? {
        if (!legacyFile.exists()) return null
        // The worker is a daemon thread, so it cannot keep the process alive if the three-second
        // wait gives up on it.
        return FutureTask { readLegacyFile() }
            .also { Thread(it, "session-migration").apply { isDaemon = true }.start() }
            .let { task ->
                runCatching { task.get(3, TimeUnit.SECONDS) }
                    .onFailure { Log.w("Mess", "Could not read the old session", it) }
                    .getOrNull()
            }
    }

    private fun readLegacyFile(): StoredSession? {
        val raw = legacyFile.readBytes()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing Keystore key yields null, which counts as no session.
        val key = (ks.getKey(LEGACY_KEY_ALIAS, null) as? SecretKey) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The file holds a 12-byte GCM IV followed by the ciphertext and a 128-bit tag; for a
        // 100-byte file, the last 88 bytes go to doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw, 0, 12))
        val plain = cipher.doFinal(raw, 12, raw.size - 12)
        return json.decodeFromString(StoredSession.serializer(), plain.decodeToString())
    }

    private companion object {
        @Deprecated("Only used to read the old encrypted session")
        const val LEGACY_KEY_ALIAS = "mess-session"
    }
}
