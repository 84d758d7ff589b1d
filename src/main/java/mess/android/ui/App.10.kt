package mess.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mess.android.MessApplication
import mess.client.UpdateState
import mess.client.Updater

/** Баннер обновления над списком чатов: показывает доступную версию, ход загрузки,
 *  скачанный и готовый к установке файл либо ошибку. */
@Composable
private fun UpdateBanner(application: MessApplication, updater: Updater) {
    val state by updater.state.collectAsState()
    // The delegated `state` is copied into a local val because Kotlin cannot smart-cast a
    // delegated property, and the `when` branches below need `current` smart-cast to read
    // `release`, `progress`, `file` and `reason`.
    val current = state
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        when (current) {
            UpdateState.None -> Unit
            is UpdateState.Available -> {
                Text("Доступна версия ${current.release.versionName}", style = MaterialTheme.typography.titleSmall)
                // Blank release notes produce no empty text line.
                if (current.release.notes.isNotBlank()) {
                    Text(current.release.notes, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = updater::download) { Text("Скачать") }
            }
            is UpdateState.Downloading -> {
                Text("Загрузка версии ${current.release.versionName}…", style = MaterialTheme.typography.bodySmall)
                // The indicator treats progress as a fraction from 0f to 1f. Passing it as a
                // lambda lets the value be read when drawing rather than during composition.
                LinearProgressIndicator(progress = { current.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
            }
            is UpdateState.Ready -> {
                Text("Версия ${current.release.versionName} скачана", style = MaterialTheme.typography.titleSmall)
                TextButton(onClick = { application.install(current.file) }) { Text("Установить") }
            }
            is UpdateState.Failed -> {
                Text(current.reason, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = updater::clearError) { Text("Скрыть") }
            }
        }
    }
}
