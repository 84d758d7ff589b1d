package mess.android.ui

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import io.ktor.utils.io.readAvailable
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mess.android.Session
import mess.android.openFile
import mess.client.describe
import mess.shared.FileDto

fun download(
    downloads: SnapshotStateMap<String, DownloadState>, scope: CoroutineScope, context: Context, session: Session,
    file: FileDto, open: Boolean,
) = downloadBody(downloads, scope, context, session, file, open)

/**
 * Saves [file] under the app's Downloads folder (one folder per file id), showing its progress in
 * [downloads]; [open] opens it with another app once it is saved. A file already saved whole is
 * not fetched again.
 */
fun downloadBody(
    downloads: SnapshotStateMap<String, DownloadState>, scope: CoroutineScope, context: Context, session: Session,
    file: FileDto, open: Boolean,
) {
    downloads[file.id] = DownloadState.Running(0f)
    scope.launch {
        val saved = try {
            withContext(Dispatchers.IO) {
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: error("Хранилище недоступно")
                val target = File(File(dir, file.id), file.name.replace('/', '_'))
                if (!target.exists() || target.length() != file.size) {
                    target.parentFile!!.mkdirs()
                    val part = File(target.parentFile, target.name + ".part")
                    session.api.download(file.id) { body, size ->
                        val total = (size ?: file.size).coerceAtLeast(1L)
                        part.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            var shown = 0
                            while (true) {
                                val n = body.readAvailable(buf, 0, buf.size)
                                if (n == -1) break
                                out.write(buf, 0, n)
                                done += n
                                // Only whole percents are shown, so the state is not rewritten for every piece.
                                val percent = (done * 100 / total).toInt()
                                if (percent != shown) {
                                    shown = percent
                                    downloads[file.id] = DownloadState.Running(done.toFloat() / total)
                                }
                            }
                        }
                    }
                    if (!part.renameTo(target)) error("Не удалось сохранить файл")
                }
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
            }
        } catch (e: CancellationException) {
            downloads.remove(file.id)
            throw e
        } catch (e: Exception) {
            downloads[file.id] = DownloadState.Failed(e.describe())
            return@launch
        }
        downloads[file.id] = DownloadState.Done(saved)
        if (open) openFile(context, saved, file.mime)
    }
}
