/*
 * Builds the profile screen for three targets: the signed-in user, another user, or a group.
 * ProfileContent resolves the target to a chat from the store's chat list: the group itself, or
 * the direct chat with that user. It loads another user's ProfileDto once and lays everything out
 * in one LazyColumn: a header section for the target, an error line, then the content of the
 * chosen tab for members, media, files or links. Shared tabs are SharedTab objects built per chat
 * and paged through loadMore as the list nears its end. Errors from every action flow through one
 * onError callback into errorState, which is shown under the header.
 */
package mess.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.android.Session
import mess.client.describe
import mess.client.displayTitle
import mess.client.lastSeenText
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.ContactDto
import mess.shared.FileDto
import mess.shared.GoogleConfigDto
import mess.shared.MemberDto
import mess.shared.MemberRole
import mess.shared.ProfileDto
import mess.ui.ActionItem
import mess.ui.BigAvatar
import mess.ui.EmptyTab
import mess.ui.InfoItem
import mess.ui.ProfileGap
import mess.ui.ProfileHeader
import mess.ui.ProfileTab
import mess.ui.ProfileTabs
import mess.ui.SharedTab
import mess.ui.TgIcons
import mess.ui.isVideo
import mess.ui.localTg

/**
 * Colour for the destructive actions here: unlinking Google and leaving a group.
 */
private val danger = Color(0xFFE53935)

/** Profile of the signed-in user, of another user, or of a group. */
@Composable
fun ProfileScreen(
    session: Session,
    target: ProfileTarget,
    onBack: () -> Unit,
    onProfile: (ProfileTarget) -> Unit,
    onOpenChat: (Long) -> Unit,
    onLeaveGroup: () -> Unit,
) {
    // One call site serves every profile route, so the state is keyed on the target.
    key(target) { ProfileContent(session, target, onBack, onProfile, onOpenChat, onLeaveGroup) }
}

@Composable
private fun ProfileContent(
    session: Session,
    target: ProfileTarget,
    onBack: () -> Unit,
    onProfile: (ProfileTarget) -> Unit,
    onOpenChat: (Long) -> Unit,
    onLeaveGroup: () -> Unit,
) {
    val store = session.store
    val tg = localTg.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by store.profile.collectAsState()
    val chats by store.chats.collectAsState()
    // An empty string means no error. onError maps null to empty, so onError(null) clears the
    // shown message.
    val errorState = remember { mutableStateOf("") }
    // Remembered, so every child gets the same callback instance across recompositions.
    val onError: (String?) -> Unit = remember { { errorState.value = it.orEmpty() } }
    // Download state for the media and files tabs, keyed by a String and shared by both tabs' item
    // builders.
    val downloads = remember { mutableStateMapOf<String, DownloadState>() }
    // A group's own chat, or the direct chat with the user (its shared tabs); none for my profile.
    val chat = when (target) {
        is ProfileTarget.Group -> chats.firstOrNull { it.id == target.chatId }
        is ProfileTarget.User ->
            chats.firstOrNull { c -> c.type == ChatType.DIRECT && c.members.any { it.id == target.userId } }
        ProfileTarget.Me -> null
    }
    // Fetched once per composition of this target, which ProfileScreen keys on target. For targets
    // other than User it stays null. On failure it also stays null and the error text is shown.
    val profile by produceState<ProfileDto?>(null) {
        if (target is ProfileTarget.User) {
            value = try {
                session.api.profile(target.userId)
            } catch (e: Exception) {
                onError(e.describe())
                null
            }
        }
    }
    // A null uri means the picker was cancelled. For a group, the group avatar changes only if its
    // chat is already in the store's list. For any other target, my own avatar changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        if (target is ProfileTarget.Group) {
            if (chat != null) scope.attempt(onError, setGroupAvatar(store, chat, context, uri))
        } else scope.attempt(onError, setAvatar(store, context, uri))
    }

    // A group gets every tab. A user gets all tabs except members, and only when a direct chat
    // exists, because shared content comes from that chat. My own profile gets none.
    val tabs = when (target) {
        is ProfileTarget.Group -> ProfileTab.entries
        is ProfileTarget.User -> if (chat != null) ProfileTab.entries - ProfileTab.MEMBERS else emptyList()
        ProfileTarget.Me -> emptyList()
    }
    // Falls back to MEDIA when there are no tabs; shared then stays null because MEDIA is not in
    // the empty tab list.
    var selected by remember { mutableStateOf(tabs.firstOrNull() ?: ProfileTab.MEDIA) }
    // Rebuilt only when the chat id changes, so loaded pages survive recompositions and chat
    // updates. Tabs with a null kind get no entry, so shared is null for them.
    val sharedTabs = remember(chat?.id) {
        chat?.let { c -> ProfileTab.entries.mapNotNull { t -> t.kind?.let { t to SharedTab(session.api, c.id, it) } }.toMap() }
            .orEmpty()
    }
    // Guards against a selected tab that the current target does not offer.
    val shared = sharedTabs[selected]?.takeIf { selected in tabs }

    // Next page of the open tab once the list is scrolled near its end.
    val listState = rememberLazyListState()
    // Near the end means the last visible index is within three of the total: with 20 items, index
    // 17 or later counts. An empty list gives 0 >= -3, which is true, so the first page is
    // requested at once.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    // Re-runs when the tab, the nearEnd flag or the loaded count changes. The size key lets a
    // further page load while the end stays visible after a page arrives.
    LaunchedEffect(shared, nearEnd, shared?.items?.size) { if (nearEnd) shared?.loadMore() }

    val title = when (target) {
        ProfileTarget.Me -> "Мой профиль"
        is ProfileTarget.User -> "Профиль"
        is ProfileTarget.Group -> "Группа"
    }
    Screen(title, onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), state = listState) {
            when (target) {
                ProfileTarget.Me -> item { MyProfile(session, onError, onPick = { picker.launch("image/*") }) }
                is ProfileTarget.User -> item {
                    // Write hands the user id to openDirectChat in the screen's scope, with
                    // onOpenChat to navigate.
                    UserProfile(session, target.userId, profile, onWrite = {
                        scope.launch { openDirectChat(store, target.userId, onOpenChat) }
                    })
                }
                is ProfileTarget.Group -> if (chat != null) item {
                    GroupProfile(session, chat, onError, onPick = { picker.launch("image/*") }, onLeave = {
                        scope.attempt(onError) { leaveChat(store, chat, onLeaveGroup) }
                    })
                }
            }
            if (errorState.value.isNotEmpty()) item {
                Text(errorState.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            // Without tabs, the list ends after the header and any error.
            if (tabs.isEmpty()) return@LazyColumn
            item {
                ProfileGap()
                ProfileTabs(tabs, selected, onSelect = { selected = it })
            }
            when (selected) {
                ProfileTab.MEMBERS -> if (chat != null) {
                    // Only owners and admins manage members; canManage is passed to every member
                    // row.
                    val myRole = chat.members.firstOrNull { it.id == me.id }?.role
                    val canManage = myRole == MemberRole.OWNER || myRole == MemberRole.ADMIN
                    // Me first, then online members, then by name.
                    val members = chat.members.sortedWith(
                        GroupProfileThenBy(compareBy<MemberDto> { it.id != me.id }.then(OnlineFirst()))
                    )
                    // Keys are member ids taken from the sorted list by index, so rows keep their
                    // state when members reorder.
                    items(
                        members.size,
                        key = GroupProfileItemKey({ (it as MemberDto).id }, members),
                        contentType = GroupProfileItemContentType({ null }, members),
                    ) { i ->
                        GroupProfileItemContent(members, i, store, onProfile, canManage, scope, chat, errorState, tg)
                    }
                }
                ProfileTab.MEDIA -> {
                    // Media attachments go three to a row: 7 files give rows of 3, 3 and 1.
                    val rows = files(shared, media = true).chunked(3)
                    val row = MediaRowItemContent(rows, context, scope, session, store, downloads)
                    items(rows.size) { i -> row(this, i) }
                }
                ProfileTab.FILES -> {
                    // Everything that is not media goes to the files tab, one attachment per item.
                    val files = files(shared, media = false)
                    val fileItem = ProfileAttachmentItem(files, downloads, store, scope, context, session)
                    items(files.size) { i -> fileItem(this, i) }
                }
                ProfileTab.LINKS -> {
                    // Links are listed as the tab's loaded messages themselves, not their
                    // attachments.
                    val links = shared?.items.orEmpty()
                    val link = LinkItemContent(links)
                    items(links.size) { i -> link(this, i) }
                }
            }
            // Added after every tab, including members, where a null shared makes it add nothing.
            sharedTabFooter(shared, selected, scope)
        }
    }
}

/**
 * An image mime type or anything isVideo accepts counts as media; everything else counts as a
 * file.
 */
private fun isMedia(f: FileDto) = f.mime.startsWith("image/") || f.isVideo()

/**
 * Flattens the attachments of all loaded messages and keeps one side of the media split; a null
 * tab gives an empty list.
 */
private fun files(tab: SharedTab?, media: Boolean): List<FileDto> =
    tab?.items.orEmpty().flatMap { it.attachments }.filter { isMedia(it) == media }

/** The open tab's load error (tap retries), or its empty text once everything is loaded. */
private fun LazyListScope.sharedTabFooter(tab: SharedTab?, selected: ProfileTab, scope: CoroutineScope) {
    // No footer without a shared tab, as on the members tab or when there is no chat.
    if (tab == null) return
    val error = tab.error
    // An error wins over the empty text; tapping it calls loadMore again.
    if (error != null) {
        item {
            Text(
                error, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth().clickable { scope.launch { tab.loadMore() } }.padding(16.dp),
            )
        }
    } else if (!tab.hasMore && tab.items.isEmpty()) {
        item { EmptyTab(selected) }
    }
}

@Composable
private fun MyProfile(session: Session, onError: (String?) -> Unit, onPick: () -> Unit) {
    val store = session.store
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by store.profile.collectAsState()
    // The fields start from the stored profile and survive configuration changes through
    // rememberSaveable; later profile updates do not overwrite what is being typed.
    val nameState = rememberSaveable { mutableStateOf(me.displayName) }
    val bioState = rememberSaveable { mutableStateOf(me.bio) }
    val google = remember { mutableStateOf(GoogleConfigDto()) }
    // Fetched once. On failure the default-constructed config stays, and the link action below
    // then depends on its webClientId.
    LaunchedEffect(Unit) { runCatching { store.googleConfig() }.onSuccess { google.value = it } }
    var menu by remember { mutableStateOf(false) }

    ProfileHeader(me.displayName, "в сети", subtitleAccent = true, onAppBar = true, avatar = {
        Box(Modifier.testTag("profileAvatar")) {
            BigAvatar(
                me.displayName, me.id, thumbnailBitmap(store, me.avatarThumbId), 64.dp,
                onClick = { menu = true },
            )
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Either id counts as having a photo, which switches the label and enables
                // removal.
                val hasPhoto = me.avatarId != null || me.avatarThumbId != null
                DropdownMenuItem(
                    text = { Text(if (hasPhoto) "Сменить фото" else "Выбрать фото") },
                    onClick = { menu = false; onPick() },
                )
                if (hasPhoto) {
                    DropdownMenuItem(text = ComposableSingletonsProfilesKt.removePhotoLabel, onClick = {
                        menu = false
                        scope.attempt(onError, removeAvatar(store))
                    })
                }
            }
        }
    })
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = nameState.value, onValueChange = { nameState.value = it }, singleLine = true,
            label = ComposableSingletonsProfilesKt.nameLabel, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = bioState.value, onValueChange = { bioState.value = it },
            label = ComposableSingletonsProfilesKt.bioLabel, modifier = Modifier.fillMaxWidth(),
        )
        // Save needs a non-blank name and hands both field states to saveProfile.
        Button(
            onClick = { scope.attempt(onError, saveProfile(store, {}, nameState, bioState)) },
            enabled = nameState.value.isNotBlank(),
            content = ComposableSingletonsProfilesKt.saveLabel,
        )
    }
    InfoItem("@${me.login}", "Имя пользователя")
    val email = me.googleEmail
    if (email != null) {
        InfoItem(email, "Google")
        // An account without a password signs in only with Google, so it stays linked.
        if (me.hasPassword) {
            ActionItem(TgIcons.close, "Отвязать Google", danger) { scope.attempt(onError, unlinkGoogle(store)) }
        }
    } else if (google.value.webClientId != null) {
        ActionItem(TgIcons.person, "Связать с Google") { scope.attempt(onError, linkGoogle(store, context, google)) }
    }
}

@Composable
private fun UserProfile(session: Session, userId: Long, profile: ProfileDto?, onWrite: () -> Unit) {
    val store = session.store
    // Until the profile arrives, the name and subtitle are empty and no thumbnail id is passed.
    ProfileHeader(
        profile?.displayName.orEmpty(),
        if (profile == null) "" else lastSeenText(profile.online, profile.lastSeenAt),
        subtitleAccent = profile?.online == true, onAppBar = true,
        avatar = { BigAvatar(profile?.displayName.orEmpty(), userId, thumbnailBitmap(store, profile?.avatarThumbId), 64.dp) },
    )
    // Shown even before the profile loads, since writing needs only userId.
    ActionItem(TgIcons.edit, "Написать сообщение", onClick = onWrite)
    if (profile != null) {
        InfoItem("@${profile.login}", "Имя пользователя")
        if (profile.bio.isNotBlank()) InfoItem(profile.bio, "О себе")
    }
}

@Composable
private fun GroupProfile(
    session: Session,
    chat: ChatDto,
    onError: (String?) -> Unit,
    onPick: () -> Unit,
    onLeave: () -> Unit,
) {
    val store = session.store
    val scope = rememberCoroutineScope()
    val me by store.profile.collectAsState()
    // Keyed on chat.title, so a rename arriving from the server resets the field.
    val titleState = rememberSaveable(chat.title) { mutableStateOf(chat.title.orEmpty()) }
    val addingState = rememberSaveable { mutableStateOf(false) }
    // Chosen user ids; kept while the add panel is closed and reopened, and handed to
    // addChosenMembers.
    val chosen = remember { mutableStateListOf<Long>() }
    val contactsState = remember { mutableStateOf<List<ContactDto>>(emptyList()) }
    // Contacts reload each time the add panel opens; a failure is shown through onError.
    LaunchedEffect(addingState.value) {
        if (addingState.value) runCatching { loadContacts(session, contactsState) }.onFailure { onError(it.describe()) }
    }
    val name = displayTitle(chat, me)

    ProfileHeader(name, membersText(chat.members.size), subtitleAccent = false, onAppBar = true, avatar = {
        Box(Modifier.testTag("profileAvatar")) {
            BigAvatar(name, chat.id, thumbnailBitmap(store, chat.avatarThumbId), 64.dp, onClick = onPick)
        }
    })
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = titleState.value, onValueChange = { titleState.value = it }, singleLine = true,
            label = ComposableSingletonsProfilesKt.titleLabel, modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = { scope.attempt(onError) { renameChat(store, chat, titleState) } },
            enabled = titleState.value.isNotBlank(),
            content = ComposableSingletonsProfilesKt.saveTitleLabel,
        )
    }
    ActionItem(TgIcons.personAdd, "Добавить участников") { addingState.value = !addingState.value }
    if (addingState.value) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Contacts who are already members are left out of the picker.
            val candidates = contactsState.value.filter { c -> chat.members.none { it.id == c.id } }
            ContactPicker(candidates, chosen, Modifier.heightIn(max = 320.dp))
            // Enabled only once at least one contact is chosen.
            Button(
                onClick = { scope.attempt(onError) { addChosenMembers(store, chat, chosen, addingState) } },
                enabled = chosen.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsProfilesKt.addChosenLabel,
            )
        }
    }
    ActionItem(TgIcons.logout, "Покинуть группу", danger, onClick = onLeave)
}

/**
 * Picks the Russian plural form: remainders 11 to 14 of 100 take the many form (12, 112).
 * Otherwise a last digit of 1 takes the singular (21), 2 to 4 the few form (23), and the rest the
 * many form (25).
 */
private fun membersText(n: Int): String = "$n " + when {
    n % 100 in 11..14 -> "участников"
    n % 10 == 1 -> "участник"
    n % 10 in 2..4 -> "участника"
    else -> "участников"
}
