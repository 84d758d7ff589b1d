package mess.client

import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Самообновление приложения.
 *
 * Сравниваем versionCode последнего релиза с сервера с зашитым в приложение,
 * а бинарь докачиваем в .part-файл с повторными попытками и проверяем по SHA-256.
 */
class Updater(
    private val api: MessApi,
    private val currentVersionCode: Int,
    private val artifactOf: (AppRelease) -> Artifact?,
    private val dir: File,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Периодически спрашиваем сервер; ошибки проверки не прерывают цикл. */
    fun startChecking(every: Duration = 6.toDuration(DurationUnit.HOURS)): Job = scope.launch {
        while (isActive) {
            runCatching { check() }
            delay(every)
        }
    }

    suspend fun check() {
        val release = api.latestRelease() ?: return
        // A release that is not newer, or has no artifact, also resets Ready and Failed to None.
        if (release.versionCode <= currentVersionCode || artifactOf(release) == null) {
            _state.value = UpdateState.None
            return
        }
        val s = _state.value
        // Уже качаем или уже скачали именно эту версию — не сбрасываем прогресс.
        if (s is UpdateState.Downloading) return
        if (s is UpdateState.Ready && s.release.versionCode == release.versionCode) return
        _state.value = UpdateState.Available(release)
    }

    fun download() {
        val release = when (val s = _state.value) {
            is UpdateState.Available -> s.release
            is UpdateState.Failed -> s.release
            else -> return
        }
        val artifact = artifactOf(release) ?: return
        // Set before launching, so a second download() call falls into the else branch and does
        // not start a parallel download.
        _state.value = UpdateState.Downloading(release, 0f)
        scope.launch {
            try {
                val file = fetch(release, artifact)
                _state.value = UpdateState.Ready(release, file)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as Failed.
                throw e
            } catch (e: Exception) {
                // Загрузка оборвалась: показываем причину, а набранное не теряем
                // («Повторить» продолжит с того же места).
                _state.value = UpdateState.Failed(release, describe(e))
            }
        }
    }

    /** Hides a failed download's reason; the next check offers the release again. */
    fun clearError() {
        if (_state.value is UpdateState.Failed) _state.value = UpdateState.None
    }

    private suspend fun fetch(release: AppRelease, artifact: Artifact): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val final = File(dir, "${release.versionCode}-${artifact.file}")
        if (final.length() == artifact.size && sha256(final).equals(artifact.sha256, ignoreCase = true)) {
            return@withContext final
        }

        // Качаем в .part, а не в сам файл: пока он неполный, «уже скачано» его не
        // подхватит (проверка выше смотрит на итоговый), а докачка по нему
        // продолжит ровно с обрыва — при повторной попытке не перезакачиваем с нуля.
        val completing = File(dir, "${final.name}.part")
        // Everything else in the directory is deleted, including older versions' files, so the
        // directory must hold only update files.
        dir.listFiles()?.filter { it != completing && it != final }?.forEach { it.delete() }

        var failures = 0
        while (completing.length() < artifact.size) {
            try {
                val from = completing.length()
                api.downloadPublic(artifact.file, from) { body, append ->
                    FileOutputStream(completing, append).use { out ->
                        var done = if (append) from else 0L
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            val n = body.readAvailable(buf, 0, buf.size)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            done += n
                            // Fraction from 0 to 1: for example, 5 MB of 20 MB gives 0.25.
                            _state.value = UpdateState.Downloading(release, done.toFloat() / artifact.size)
                        }
                    }
                }
                // Reset after each successful request, so the limit counts only consecutive
                // failures.
                failures = 0
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not treated as a failed attempt to retry.
                throw e
            } catch (e: Exception) {
                failures++
                if (failures > 5) throw e
                // The backoff grows linearly: 3 s, 6 s, … 15 s, and the sixth failure in a row is
                // rethrown.
                delay(3000L * failures)
            }
            // Файл вырос больше заявленного размера — начинаем заново, не множа хвосты.
            if (completing.length() > artifact.size) completing.delete()
        }

        if (!sha256(completing).equals(artifact.sha256, ignoreCase = true)) {
            // On a hash mismatch the .part is removed, so the next attempt downloads from zero.
            completing.delete()
            error("Файл обновления повреждён, попробуйте ещё раз")
        }
        // Убираем старый итоговый файл, чтобы на его место встал проверенный.
        final.delete()
        // renameTo returns false instead of throwing, so it is checked explicitly.
        if (!completing.renameTo(final)) error("Не удалось сохранить обновление")
        final
    }

    private fun sha256(file: File): String {
        if (!file.exists()) return ""
        // Считаем SHA-256 потоком, по мегабайту за раз.
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(1024 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, 64 characters; compared ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
