package mess.android.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.ClipboardManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mess.android.Session
import mess.android.SharedContent
import mess.client.describe
import mess.shared.ContactDto
import mess.shared.InviteDto
import mess.shared.InviteKind
import mess.ui.TgIcon
import mess.ui.TgIcons
import mess.ui.localTg

/** Runs [block], clearing the error first and reporting a failure's description through [onError]. */
fun CoroutineScope.attempt(onError: (String?) -> Unit, block: suspend () -> Unit): Job = launch {
    // The previous message is cleared before the work starts, so an old error disappears as soon
    // as a retry begins.
    onError(null)
    try {
        block()
    } catch (e: Exception) {
        onError(e.describe())
    }
}

@Composable
fun Screen(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    val tg = localTg.current
    WhiteStatusBarIcons()
    Scaffold(
        containerColor = tg.panel,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { TgIcon(TgIcons.Back, tg.appBarText, 24.dp, Modifier, "Назад") }
                },
                actions = { actions() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = tg.appBar,
                    navigationIconContentColor = tg.appBarText,
                    titleContentColor = tg.appBarText,
                    actionIconContentColor = tg.appBarText,
                ),
            )
        },
        content = content,
    )
}

@Composable
fun ContactsScreen(session: Session, onBack: () -> Unit, onOpenChat: (Long) -> Unit) {
    val api = session.api
    val store = session.store
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<ContactDto>>(emptyList()) }
    var invite by remember { mutableStateOf<InviteDto?>(null) }
    var inviteInput by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered so the same callback instance is reused across recompositions. It writes through
    // the delegated state, so it always updates the current error.
    val onError: (String?) -> Unit = remember { { error = it } }

    // Keyed on Unit, so contacts load once per entry into composition. Later changes come only
    // from the accept-invite callback.
    LaunchedEffect(Unit) {
        runCatching { contacts = api.contacts() }
            .onFailure { error = it.describe() }
    }

    Screen("Контакты", onBack) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Contacts start empty, so this hint also shows while the first load is still running
            // or after it has failed.
            if (contacts.isEmpty()) item { Text("Пока никого — добавьте контакт по коду") }
            // Items are keyed by contact id. LazyColumn rejects duplicate keys, so the list must
            // not hold the same id twice.
            items(contacts, key = { it.id }) { c ->
                // Tap opens the chat with this contact.
                Card(modifier = Modifier
                    .fillMaxWidth()
                    .clickable { scope.attempt(onError) { openContactDm(store, c, onOpenChat) } }) {
                    Text("${c.displayName}  ·  ${c.login}",
                        modifier = Modifier.padding(12.dp))
                }
            }

            item { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }

            // Outgoing: get an invite code to share.
            item {
                // Both invite buttons write the same state, so only the most recent invite is
                // shown.
                OutlinedButton(onClick = { scope.attempt(onError) { createInvite(api, { invite = it }) } }) { Text("Получить приглашение") }
            }

            // Incoming: accept someone's invite code.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = inviteInput,
                        onValueChange = { inviteInput = it },
                        singleLine = true,
                        placeholder = { Text("Код-приглашение") },
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = {
                            scope.attempt(onError) { acceptInvite(api, contacts, inviteInput.trim()) { contacts = it; inviteInput = "" } }
                        },
                        enabled = inviteInput.isNotBlank(),
                    ) { Text("Применить") }
                }
            }

            // The group-invite button is offered only when the current user is an admin.
            if (store.me.isAdmin) {
                item {
                    OutlinedButton(onClick = { scope.attempt(onError) { createGroupInvite(api) { invite = it } } }) { Text("Инвайт в группу") }
                }
            }

            invite?.let { inv ->
                item { InviteCode(context, inv) }
            }
            // The error is the last item, so it appears below the invite block.
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        }
    }
}

/** The code plus a ready-to-send line — the user shares it manually. */
@Composable
private fun InviteCode(context: Context, invite: InviteDto) {
    // A registration code gets an install-and-register message. Any other kind gets an
    // add-me-in-Contacts message.
    val text = if (invite.kind == InviteKind.REGISTRATION)
        "Приглашаю в Mess. Скачай приложение и зарегистрируйся с кодом: ${invite.code}"
    else
        "Добавь меня в Mess: открой «Контакты» и введи код ${invite.code}"
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            if (invite.kind == InviteKind.REGISTRATION)
                "Код для регистрации (одноразовый, 3 дня):"
            else "Ваш код (одноразовый, 3 дня):",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(invite.code, style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copy puts only the bare code on the clipboard, while Send shares the full sentence
            // built above.
            TextButton(onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Код Mess", invite.code))
            }) { Text("Скопировать") }
            // Let the user pick an app to send the code with.
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                context.startActivity(Intent.createChooser(send, "Отправить код"))
            }) { Text("Отправить") }
        }
    }
}

/**
 * Create a group from selected contacts. A name and at least one picked
 * contact are required.
 */
@Composable
fun NewGroupScreen(session: Session, onBack: () -> Unit, onCreated: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<ContactDto>>(emptyList()) }
    // A snapshot state list, so adds and removes in ContactPicker recompose this screen and
    // re-evaluate the Create button's enabled check.
    val selected = remember { mutableStateListOf<Long>() }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { contacts = session.api.contacts() }
            .onFailure { error = it.describe() }
    }

    Screen("Новая группа", onBack) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, singleLine = true,
                label = { Text("Название группы") }, modifier = Modifier.fillMaxWidth(),
            )
            ContactPicker(contacts, selected, Modifier.weight(1f))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    scope.attempt(onError = { error = it }) {
                        // The button is enabled only with a non-blank name and at least one
                        // selection, so the trimmed name is never empty. The room is created
                        // before members are added. If adding fails, the room already exists, the
                        // error is shown, and onCreated is not called.
                        val room = session.createGroupRoom(name.trim())
                        // The creator is added along with the picked contacts.
                        session.addMembers(room.id, selected + session.store.me.userId)
                        // Navigation happens only after both calls have succeeded.
                        onCreated(room.id)
                    }
                },
                enabled = name.isNotBlank() && selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Создать") }
        }
    }
}

@Composable
fun ContactPicker(
    contacts: List<ContactDto>,
    chosen: MutableList<Long>,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier) {
        if (contacts.isEmpty()) {
            item { Text("Нет контактов", Modifier.padding(16.dp)) }
        }
        // Selection is held as ids, not positions, so it survives a reload or reordering of
        // contacts.
        items(contacts, key = { it.id }) { c ->
            val on = c.id in chosen
            // The checkbox has no change handler and only reflects state. Toggling happens through
            // the row's click.
            ListItem(
                headlineContent = { Text(c.displayName) },
                supportingContent = { Text(c.login) },
                leadingContent = { androidx.compose.material3.Checkbox(on, null) },
                trailingContent = { if (on) Text("✓") },
                modifier = Modifier.clickable { if (on) chosen.remove(c.id) else chosen.add(c.id) },
            )
        }
    }
}

/** Pick a destination chat for content shared into the app, then hand it off. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShareScreen(session: Session, content: SharedContent, onBack: () -> Unit, onSent: (Long) -> Unit) {
    val store = session.store
    val chats by store.chats.collectAsState()
    val context = LocalContext.current
    // Builds a summary such as "файлов: 2, текст" for two files plus text. It is empty when
    // neither is present.
    val what = buildList {
        if (content.uris.isNotEmpty()) add("файлов: ${content.uris.size}")
        if (content.text.isNotBlank()) add("текст")
    }.joinToString(", ")

    Screen("Отправить в…", onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                Text(
                    what,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Chats come from the store's flow, so the list recomposes whenever the store updates
            // them.
            items(chats, key = { it.id }) { chat ->
                val preview = chat.lastMessage
                // handleShared runs before onSent, and both receive the same chat id.
                ListItem(
                    leadingContent = { AvatarCircle(chat.name, Palette.tint(chat.id)) },
                    headlineContent = { Text(chat.name) },
                    supportingContent = {
                        if (preview != null) Text(store.previewText(chat.id, preview), maxLines = 1)
                    },
                    modifier = Modifier.combinedClickable(onClick = {
                        handleShared(store, chat.id, content, context)
                        onSent(chat.id)
                    }),
                )
                HorizontalDivider(color = localTg.current.divider)
            }
        }
    }
}
