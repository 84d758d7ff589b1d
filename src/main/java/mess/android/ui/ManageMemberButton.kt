/*
 * Draws a remove-member icon button for a group member row, hidden unless management is allowed
 * and the member is neither the current user nor the owner; a tap removes the member through the
 * store and reports failures into the shared error state.
 */
package mess.android.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.ChatDto
import mess.shared.MemberDto
import mess.shared.MemberRole
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons

/** "Remove" button for a member; not shown for yourself or the owner, or without manage rights. */
internal class ManageMemberButton(
    private val canManage: Boolean,
    private val member: MemberDto,
    private val store: ChatStore,
    private val scope: CoroutineScope,
    private val chat: ChatDto,
    private val errorState: MutableState<String>,
    private val tg: TgColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (!canManage || member.id == store.me.id || member.role == MemberRole.OWNER) return
        // Keyed on scope, store, chat and member, so recompositions reuse one click lambda until
        // any of them changes.
        val onClick: () -> Unit = remember(scope, store, chat, member) {
            {
                // A null error message is stored as an empty string.
                scope.attempt({ errorState.value = it.orEmpty() }) {
                    store.removeMember(chat.id, member.id)
                }
            }
        }
        IconButton(onClick = onClick) {
            TgIcon(TgIcons.close, tint = tg.secondaryText, size = 20.dp, contentDescription = "Удалить из группы")
        }
    }
}
