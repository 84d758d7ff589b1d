package mess.android.ui

import mess.client.ChatStore
import mess.shared.MemberDto

/**
 * Tap on a member — opens their profile (except yourself).
 */
internal class OpenMemberProfile(
    private val member: MemberDto,
    private val store: ChatStore,
    private val onOpenTarget: (ProfileTarget) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Tapping your own row does nothing.
        if (member.id != store.me.id) onOpenTarget(ProfileTarget.User(member.id))
    }
}
