package mess.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import mess.client.ChatStore
import mess.shared.MemberDto

/**
 * Row avatar of a group member, drawn at a fixed size of 46dp.
 */
internal class MemberAvatar(
    private val member: MemberDto,
    private val store: ChatStore,
) : @Composable () -> Unit {
    /**
     * As a composable function type, an instance can be passed straight where composable content
     * is expected.
     */
    @Composable
    override fun invoke() {
        UserAvatar(
            name = member.displayName,
            userId = member.id,
            thumbnailId = member.avatarThumbId,
            store = store,
            size = 46.dp,
        )
    }
}
