package mess.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.ChatStore
import mess.shared.ChatDto
import mess.ui.LocalTg
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons

/**
 * The block only captures the chat id and folder index i; nothing moves until the caller of
 * function runs it.
 */
private fun selectionMenuItemBlock(store: ChatStore, dto: ChatDto, i: Int): suspend () -> Unit = {
    store.moveToFolder(dto.id, i)
}

/**
 * The target state is read from dto when the block is built, so a stale dto toggles from a stale
 * archived flag.
 */
private fun selectionArchiveBlock(store: ChatStore, dto: ChatDto): suspend () -> Unit = {
    store.setArchived(dto.id, !dto.archived)
}

/** Пункт меню действий выделения: закрывает меню и запускает действие для выбранного варианта. */
private fun selectionActionsMenuItem(
    function: (suspend () -> Unit) -> Unit,
    state: MutableState<Boolean>,
    store: ChatStore,
    dto: ChatDto,
    i: Int
) {
    // Сначала закрываем меню.
    state.value = false
    // The menu is already closed before the action is handed over, so it stays closed even if
    // launching throws.
    function(selectionMenuItemBlock(store, dto, i))
}

private fun selectionActionsArchive(function: (suspend () -> Unit) -> Unit, store: ChatStore, dto: ChatDto) {
    function(selectionArchiveBlock(store, dto))
}

@Composable
private fun selectionActionsIcon(colors: TgColors, dto: ChatDto) {
    TgIcon(
        TgIcons.archive,
        colors.appBarText, 22.dp,
        contentDescription = if (dto.archived) "Вернуть из архива" else "В архив",
    )
}

// ── Свайп влево «В архив» в списке чатов ──
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun SwipeToArchive(
    dto: ChatDto,
    enabled: Boolean,
    onArchive: () -> Unit,
    content: @Composable () -> Unit,
) {
    // When disabled, no swipe box is built at all, so the row takes no swipe gesture.
    if (!enabled) { content(); return }
    val colors = LocalTg.current
    // Since confirmValueChange always returns false, the box never settles as dismissed and snaps
    // back; the archived change shows only through a new dto.
    val state = androidx.compose.material3.rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            // Возвращаем false, чтобы контент сам не «съехал» после действия.
            if (v == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart) onArchive()
            false
        }
    )
    androidx.compose.material3.SwipeToDismissBox(
        state = state,
        // Свайп только влево.
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            // Фон в цвете muted-badge.
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxSize()
                    .background(colors.mutedBadge)
                    .padding(horizontal = 24.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.foundation.layout.Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    TgIcon(TgIcons.archive, Color.White, 26.dp)
                    // The label follows dto.archived, the same flag the archive toggle flips.
                    Text(
                        if (dto.archived) "Вернуть" else "В архив",
                        color = Color.White,
                        style = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    )
                }
            }
        },
        content = { content() },
    )
}
