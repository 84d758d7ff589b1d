package mess.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import mess.android.MessApplication
import mess.android.Session
import mess.android.SharedContent
import mess.shared.ChatType

// --- Navigation ---

@Composable
fun AppNavigation(
    application: MessApplication,
    session: Session,
    pendingChat: MutableState<Long?>,
    shared: MutableState<SharedContent?>,
) {
    // The root Chats entry is never removed: pop stops at size 1 and onLeaveGroup keeps it, so
    // stack.last() never runs on an empty list.
    val stack = remember { mutableStateListOf<Route>(Route.Chats) }

    fun push(route: Route): Boolean {
        // Skip a route that is already on top.
        if (stack.last() == route) return false
        // A chat opened from the share screen takes its place.
        if (route is Route.Chat && stack.size > 1 && stack[stack.size - 2] is Route.Share) {
            stack[stack.lastIndex] = route
            return true
        }
        return stack.add(route)
    }

    // Returns null at the root, leaving the stack at its single entry.
    fun pop(): Route? = if (stack.size > 1) stack.removeAt(stack.lastIndex) else null

    /** Moves an already open chat to the top, replaces a chat on top, or pushes a new one. */
    fun openChat(id: Long) {
        val existing = stack.indexOfFirst { it is Route.Chat && it.id == id }
        when {
            // Index 0 always holds Chats, so any match is above it. For [Chats, Chat(1), Profile,
            // Chat(2)], openChat(1) gives [Chats, Profile, Chat(2), Chat(1)].
            existing > 0 -> { val r = stack.removeAt(existing); stack.add(r) }
            // Replacing rather than stacking means back from the new chat returns to whatever was
            // under the old one.
            stack.last() is Route.Chat -> stack[stack.lastIndex] = Route.Chat(id)
            else -> stack.add(Route.Chat(id))
        }
    }

    // A pending chat opens on top of the stack.
    LaunchedEffect(pendingChat.value) {
        pendingChat.value?.let { openChat(it) }
        // Resetting to null lets the same id open again, because the key changes.
        pendingChat.value = null
    }

    // Shared content opens the share screen.
    LaunchedEffect(shared.value) {
        shared.value?.let { push(Route.Share(it)) }
        shared.value = null
    }

    // At the root, back is left to the system.
    BackHandler(enabled = stack.size > 1) { pop() }

    val store = session.store
    when (val route = stack.last()) {
        Route.Chats -> ChatListScreen(
            application = application,
            updater = session.updater,
            store = store,
            onOpenChat = ::openChat,
            onContacts = { push(Route.Contacts) },
            onNewGroup = { push(Route.NewGroup) },
            onProfile = { push(Route.Profile(ProfileTarget.Me)) },
            onLogout = application::logout,
        )
        is Route.Chat -> ChatScreen(
            application = application,
            session = session,
            chatId = route.id,
            onBack = ::pop,
            onTitleClick = {
                val chat = store.chats.value.firstOrNull { it.id == route.id }
                val peer = chat?.members?.firstOrNull { it.id != store.me.id }
                val target = when {
                    // Falls back to the own profile while the chat is not loaded, or when a direct
                    // chat has no other member.
                    chat?.type == ChatType.GROUP -> ProfileTarget.Group(route.id)
                    chat?.type == ChatType.DIRECT && peer != null -> ProfileTarget.User(peer.id)
                    else -> ProfileTarget.Me
                }
                push(Route.Profile(target))
            },
        )
        Route.Contacts -> ContactsScreen(
            session = session,
            onBack = ::pop,
            onOpenChat = ::openChat,
        )
        Route.NewGroup -> NewGroupScreen(
            session = session,
            onBack = ::pop,
            onCreated = ::openChat,
        )
        is Route.Profile -> ProfileScreen(
            session = session,
            target = route.target,
            onBack = ::pop,
            onProfile = { push(Route.Profile(it)) },
            onOpenChat = ::openChat,
            onLeaveGroup = { stack.removeAll { entry -> entry !is Route.Chats } },
        )
        is Route.Share -> ShareScreen(
            session = session,
            content = route.content,
            onBack = ::pop,
            onSent = ::openChat,
        )
    }
}
