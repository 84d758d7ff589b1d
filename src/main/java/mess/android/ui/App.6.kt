package mess.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import mess.client.ChatStore
import mess.client.isMuted
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.ui.TgIcon
import mess.ui.TgIcons
import mess.ui.localTg

// Selection action buttons for a chat: pin, mute with the mute-duration menu, and archive.
// Uses these members declared elsewhere in the file:
//   private fun muteSelectedFor(function: (suspend () -> Unit) -> Unit, menuExpanded: MutableState<Boolean>, store: ChatStore, dto: ChatDto, hours: Int)
//   private fun toggleArchiveSelected(function: (suspend () -> Unit) -> Unit, store: ChatStore, dto: ChatDto)
//   @Composable fun ArchiveActionIcon(colors: TgColors, dto: ChatDto)
@Composable
private fun SelectionActions(dto: ChatDto, runSel: (suspend () -> Unit) -> Unit, store: ChatStore) {
    val colors = localTg.current
    // В «Архиве» закрепление недоступно.
    if (!dto.archived) {
        IconButton(onClick = { runSel { store.togglePin(dto) } }) {
            // An unpinned chat shows the pin tilted 45 degrees, a pinned one upright, with a
            // matching description.
            TgIcon(
                TgIcons.pin,
                colors.appBarText,
                22.dp,
                Modifier.rotate(if (dto.pinnedAt != null) 0f else 45f),
                if (dto.pinnedAt != null) "Открепить" else "Закрепить",
            )
        }
    }
    // В «Избранном» кнопки звука и архива не показываются.
    if (dto.type == ChatType.SAVED) return
    // The menu flag is created only for chats that reach this point, since saved chats return
    // above, and it is handed to each menu item along with the chosen hours.
    val menuExpanded = remember { mutableStateOf(false) }
    Box {
        // Для заглушённого чата звук включается сразу, иначе открывается меню длительности.
        IconButton(onClick = {
            if (isMuted(dto)) {
                runSel { store.unmute(dto) }
            } else {
                menuExpanded.value = true
            }
        }) {
            TgIcon(
                if (isMuted(dto)) TgIcons.bell else TgIcons.muted,
                colors.appBarText,
                22.dp,
                contentDescription = if (isMuted(dto)) "Включить уведомления" else "Без звука",
            )
        }
        // Placed inside the same Box as the mute button so the menu opens anchored to it;
        // dismissing only clears the flag and mutes nothing.
        DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
            // Длительность в часах; -1 — навсегда.
            for ((hours, label) in listOf(
                1 to "Без звука на 1 час",
                8 to "Без звука на 8 часов",
                48 to "Без звука на 2 дня",
                -1 to "Без звука навсегда",
            )) {
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { muteSelectedFor(runSel, menuExpanded, store, dto, hours) },
                )
            }
        }
    }
    // Shown for archived chats too, unlike pin, because the same button toggles archiving both
    // ways.
    IconButton(onClick = { toggleArchiveSelected(runSel, store, dto) }) {
        ArchiveActionIcon(colors, dto)
    }
}
