/*
 * Renders one row of a group member list from the member at the given index. When that member is
 * store.me, the row appends a fixed suffix to the name, shows a fixed status and is always marked
 * online. Other members get their status from lastSeenText. The avatar and trailing slots call the
 * composables returned by MemberAvatar and ManageMemberButton.
 */
package mess.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import mess.client.ChatStore
import mess.client.lastSeenText
import mess.shared.ChatDto
import mess.shared.MemberDto
import mess.ui.MemberItem
import mess.ui.TgColors

@Composable
internal fun LazyItemScope.GroupProfileItemContent(
    items: List<MemberDto>,
    index: Int,
    store: ChatStore,
    onOpenTarget: (ProfileTarget) -> Unit,
    canManage: Boolean,
    coroutineScope: CoroutineScope,
    chat: ChatDto,
    errorState: MutableState<String>,
    tg: TgColors,
) {
    // index must be inside items, or this throws IndexOutOfBoundsException.
    val m = items[index]
    MemberItem(
        name = m.displayName + if (m.id == store.me.id) " (вы)" else "",
        status = if (m.id == store.me.id) "в сети" else lastSeenText(m.online, m.lastSeenAt),
        online = m.online || m.id == store.me.id,
        role = m.role,
        avatar = { MemberAvatar(m, store)() },
        onClick = remember(m, store, onOpenTarget) { OpenMemberProfile(m, store, onOpenTarget) },
        trailing = { ManageMemberButton(
            canManage,
            m,
            store,
            coroutineScope,
            chat,
            errorState,
            tg,
        )() },
    )
}
