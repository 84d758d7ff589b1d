/*
 * Renders a chat attachment either as a tappable media preview or as a file row, choosing by
 * file.hasPreview, and reflects the per-file DownloadState the caller passes in. Taps call
 * onOpenDownloaded when the state is Done, do nothing while Running, and otherwise call
 * onDownload. The owner of a file that has an expiry can open ExtendMenu from the badge over the
 * preview or from the link under the row. The menu closes itself and then runs store.extend in a
 * coroutine, showing a toast on failure. Each menu host remembers its own open flag, so no menu
 * state is shared between them.
 */
package mess.android.ui

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.describe
import mess.client.expiresIn
import mess.client.humanSize
import mess.client.isExpired
import mess.shared.FileDto
import mess.ui.ExpiryPill
import mess.ui.FileIcon
import mess.ui.FileRow
import mess.ui.LocalTg
import mess.ui.MediaPreview
import mess.ui.hasPreview

// Вложение: медиа-превью через MediaPreview либо файловая строка.
// Под превью поверх кадра — бейдж срока, прогресс скачивания или текст ошибки;
// у файловой строки — иконка состояния, ошибка и ссылка продления для автора.
@Composable
fun AttachmentCard(
    file: FileDto, state: DownloadState?, store: ChatStore, outgoing: Boolean,
    onDownload: (FileDto, Boolean) -> Unit, onOpenDownloaded: (Uri, FileDto) -> Unit,
) {
    // The return at the end of this branch means a preview attachment never gets the file row, its
    // expired text or the extend link.
    if (file.hasPreview) {
        // Клик открывает скачанный файл или запускает скачивание, если оно не идёт.
        MediaPreview(
            bitmap = thumbnailBitmap(store, file.thumbnailId), file = file,
            width = 240.dp, modifier = Modifier.clickable {
                // The Boolean given to onDownload is true from the preview and false from the file
                // row; a Failed or null state falls through to it, so a tap retries.
                val done = state as? DownloadState.Done
                if (done != null) onOpenDownloaded(done.uri, file)
                else if (state !is DownloadState.Running) onDownload(file, true)
            },
        ) {
            ExpiryBadge(file, store, Modifier.align(Alignment.TopEnd))
            // For a null or Done state nothing is drawn over the frame except the expiry badge.
            when (state) {
                is DownloadState.Running -> Text(
                    "${(state.progress * 100).toInt()}%",
                    modifier = Modifier.align(Alignment.Center)
                        .background(Color(0x88000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                )
                is DownloadState.Failed -> Text(
                    state.reason,
                    modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                        .background(Color(0xCCB00020), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp),
                    color = Color.White, style = TextStyle(fontSize = 12.sp),
                )
                else -> {}
            }
        }
        return
    }
    // Файл без превью — только файловая строка.
    val gone = file.isExpired
    // Expiry is checked before the download state in both whens below, so an expired file shows
    // the expired text and the Gone icon even if it was already downloaded.
    FileRow(
        name = file.name,
        details = when {
            gone -> "срок хранения истёк"
            else -> "${humanSize(file.size)} · ${expiresIn(file.expiresAt)}"
        },
        outgoing = outgoing,
        icon = when {
            gone -> FileIcon.Gone
            // Loading takes the raw progress value, unlike the preview, which turns it into a
            // percent.
            state is DownloadState.Running -> FileIcon.Loading(state.progress)
            state is DownloadState.Done -> FileIcon.Ready
            else -> FileIcon.Download
        },
        onClick = {
            when {
                state is DownloadState.Done -> onOpenDownloaded(state.uri, file)
                // A Failed or null state falls to the else branch, so tapping the row after a
                // failure starts the download again.
                state is DownloadState.Running -> Unit   // уже качается
                else -> onDownload(file, false)
            }
        },
        modifier = Modifier.padding(vertical = 2.dp),
    ) {
        // The failure reason goes into the row's extra content rather than replacing the size and
        // expiry details.
        if (state is DownloadState.Failed) {
            Text(state.reason, color = Color(0xFFE53935), style = TextStyle(fontSize = 13.sp))
        }
        // Автор может продлить хранение.
        if (!gone && file.ownerId == store.me.id && file.expiresAt != null) {
            // The link appears only for a non-expired file owned by the current user that has an
            // expiresAt.
            ExtendLink(file, store)
        }
    }
}

// Бейдж срока на превью; автору тап открывает меню продления.
@Composable
private fun ExpiryBadge(dto: FileDto, store: ChatStore, modifier: Modifier) {
    // For anyone but the owner, or for an unlimited file, the pill is not clickable, so this
    // badge's menu can never open.
    val own = dto.ownerId == store.me.id && dto.expiresAt != null
    // remember keeps the flag across recompositions, scoped to this badge instance.
    val showMenu = remember { mutableStateOf(false) }
    Box(modifier.padding(6.dp)) {
        ExpiryPill(
            text = if (dto.expiresAt == null) "бессрочно" else expiresIn(dto.expiresAt),
            modifier = Modifier.clickable(enabled = own) { showMenu.value = true },
        )
        // The menu sits inside the same Box as the pill, so the dropdown is laid out against the
        // badge.
        ExtendMenu(showMenu.value, dto, store, onClose = { showMenu.value = false })
    }
}

// Текстовая ссылка «Хранить дольше» под строкой файла (тап открывает меню).
@Composable
private fun ExtendLink(dto: FileDto, store: ChatStore) {
    val local = LocalTg.current
    val showMenu = remember { mutableStateOf(false) }
    Box {
        Text(
            "Хранить дольше",
            modifier = Modifier.clickable { showMenu.value = true }.padding(top = 2.dp),
            color = local.link, style = TextStyle(fontSize = 14.sp),
        )
        ExtendMenu(showMenu.value, dto, store, onClose = { showMenu.value = false })
    }
}

// Меню продления срока хранения. days=null → бессрочно.
@Composable
private fun ExtendMenu(open: Boolean, dto: FileDto, store: ChatStore, onClose: () -> Unit) {
    // This scope is cancelled when the menu leaves the composition, which also cancels an extend
    // request still running.
    val scope = rememberCoroutineScope()
    // The context is captured here because the toast is shown later, from inside the launched
    // coroutine.
    val context = LocalContext.current
    DropdownMenu(expanded = open, onDismissRequest = onClose) {
        // Each item closes the menu before the request starts. A failed extension is shown in a
        // toast.
        listOf(
            7 to "Хранить ещё 7 дней",
            30 to "Хранить ещё 30 дней",
            null to "Хранить бессрочно",
        ).forEach { (days, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    onClose()
                    scope.launch {
                        // Any exception from extend is caught and shown as a short toast; success
                        // shows nothing here.
                        runCatching { store.extend(dto, days) }
                            .onFailure { Toast.makeText(context, it.describe(), Toast.LENGTH_SHORT).show() }
                    }
                },
            )
        }
    }
}
