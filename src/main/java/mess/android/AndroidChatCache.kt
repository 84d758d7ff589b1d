/*
 * Keeps one chat snapshot string per server and user in a file in the app's private files
 * directory, doing all disk work on the IO dispatcher.
 */
package mess.android

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mess.client.ChatCache

class AndroidChatCache(context: Context, serverUrl: String, userId: Long) : ChatCache {
    private val file = File(
        context.filesDir,
        "cache-${serverUrl.trimEnd('/').hashCode().toUInt()}-$userId.json"
    )

    override suspend fun read(): String? = withContext(Dispatchers.IO) {
        if (file.exists()) file.readText() else null
    }

    override suspend fun write(snapshot: String) {
        withContext(Dispatchers.IO) {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(snapshot)
            // The snapshot is written to a temporary file and then renamed over the real one, so a
            // read never sees a half-written file.
            tmp.renameTo(file)
        }
    }

    fun delete() {
        file.delete()
    }
}
