/*
 * Builds the Compose screens for contacts, new groups and choosing a chat for shared content, all
 * on top of one app-bar `Scaffold` wrapper. `ContactsScreen` and `NewGroupScreen` each load
 * contacts once into a `MutableState` list. User actions on these two screens run through
 * `attempt`, which clears the screen's shared error message before running the action and stores a
 * failure's description there. The contacts screen hands its state holders to action objects,
 * which fill them in, and then renders whatever those holders contain. `ShareScreen` instead
 * follows the store's chat list and sends the shared files and text to the chat that is tapped.
 */
package mess.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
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
import mess.android.UriUploadSource
import mess.client.describe
import mess.client.displayTitle
import mess.client.previewOf
import mess.shared.ContactDto
import mess.shared.InviteDto
import mess.shared.InviteKind
import mess.ui.TgIcon
import mess.ui.TgIcons
import mess.ui.localTg

/**
 * Default for `Screen`'s `actions` slot, so a screen without app-bar actions passes nothing; being
 * top-level, every call gets this one instance.
 */
private val emptyContent: @Composable () -> Unit = {}
/**
 * Shown as the first list item only while the loaded contact list is empty, including before the
 * first load finishes.
 */
private val noContactsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Контактов пока нет.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
/**
 * Heading placed after the contact cards, introducing the invite-code controls below it.
 */
private val addPersonItem: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    Text(
        "Добавить человека",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Отправьте свой код человеку, у которого уже есть аккаунт, или введите его код.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Labels whose receiver is `RowScope` fit the button `content` slots, while `otherCodeLabel` and
 * `nameLabel` are plain lambdas because they fill `OutlinedTextField` label slots.
 */
private val myCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Мой код")
}

private val otherCodeLabel: @Composable () -> Unit = {
    Text("Код от другого человека")
}

private val addLabel: @Composable RowScope.() -> Unit = {
    Text("Добавить")
}

private val registrationCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Код для регистрации нового человека")
}

private val copyLabel: @Composable RowScope.() -> Unit = {
    Text("Копировать")
}

private val sendLabel: @Composable RowScope.() -> Unit = {
    Text("Отправить")
}

private val nameLabel: @Composable () -> Unit = {
    Text("Название")
}

private val createLabel: @Composable RowScope.() -> Unit = {
    Text("Создать")
}

private val noAddableContactsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Нет контактов, которых можно добавить.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}



/** Runs [block], clearing the error first and reporting a failure's description through [onError]. */
fun CoroutineScope.attempt(onError: (String?) -> Unit, block: suspend () -> Unit): Job = launch {
    // Clearing first means a retried action does not keep showing the previous failure while it
    // runs.
    onError(null)
    try {
        block()
    } catch (e: Exception) {
        // Any `Exception` from the block ends the job here, and only its description reaches the
        // screen, so callers never see the exception itself.
        onError(e.describe())
    }
}

/**
 * Both forms of `attempt` would compile to the same JVM signature (scope, callback, block), so
 * this one needs a distinct JVM name; it simply forwards to the extension.
 */
@JvmName("attemptIn")
fun attempt(scope: CoroutineScope, onError: (String?) -> Unit, block: suspend () -> Unit): Job = scope.attempt(onError, block)

/**
 * Shared frame for the screens below: the panel colour behind the content, an app bar with a back
 * button calling `onBack`, and app-bar colours taken from `localTg`. The padding that `content`
 * receives must be applied, or the content slides under the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Screen(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit = emptyContent,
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
                    IconButton(onClick = onBack) { TgIcon(TgIcons.back, tg.appBarText, 24.dp, Modifier, "Назад") }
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
    // These are kept as state holder objects rather than only delegated values, because the action
    // objects below receive the holders themselves and write their results into them.
    val contactsState = remember { mutableStateOf<List<ContactDto>>(emptyList()) }
    val inviteState = remember { mutableStateOf<InviteDto?>(null) }
    val codeState = remember { mutableStateOf("") }
    val contacts by contactsState
    val invite by inviteState
    var inviteInput by codeState
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered so that every contact card and button receives the same callback instance across
    // recompositions; it only updates `error`.
    val onError: (String?) -> Unit = remember { { error = it } }

    // Runs once when the screen enters composition. A load failure is shown in the list's trailing
    // error item instead of crashing the screen.
    LaunchedEffect(Unit) {
        runCatching { loadContacts(session, contactsState) }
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
            if (contacts.isEmpty()) item(content = noContactsItem)
            // Cards are keyed by contact id, and LazyColumn rejects duplicate keys, so the loaded
            // list must not repeat an id.
            items(contacts, key = { it.id }) { c ->
                // Tap opens the chat with this contact.
                Card(modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = ContactOpenAction(scope, onError, onOpenChat, store, c))) {
                    Text("${c.displayName}  ·  ${c.login}",
                        modifier = Modifier.padding(12.dp))
                }
            }

            item(content = addPersonItem)

            // Outgoing: get an invite code to share.
            item {
                // The result lands in `inviteState`, which the registration-code button also
                // writes, so the code shown is whichever request finished last.
                OutlinedButton(onClick = { scope.attempt(onError, ContactInviteAction(api, inviteState)) }, content = myCodeLabel)
            }

            // Incoming: accept someone's invite code.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = inviteInput,
                        onValueChange = { inviteInput = it },
                        singleLine = true,
                        label = otherCodeLabel,
                        modifier = Modifier.weight(1f),
                    )
                    // Enabled only once the field holds a non-space character; the accept action
                    // reads the code from `codeState` rather than from this lambda.
                    TextButton(
                        onClick = {
                            scope.attempt(onError, ContactAcceptAction(api, codeState, contactsState))
                        },
                        enabled = inviteInput.isNotBlank(),
                        content = addLabel,
                    )
                }
            }

            // The registration-code button is offered only when the current user is an admin.
            if (store.me.isAdmin) {
                item {
                    OutlinedButton(onClick = { scope.attempt(onError, RegistrationInviteAction(api, inviteState)) }, content = registrationCodeLabel)
                }
            }

            // The invite card exists only after an invite action has stored a result; a later
            // invite replaces it.
            invite?.let { inv ->
                item { InviteCode(context, inv) }
            }
            // Last item, so action and load failures appear below all the controls.
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        }
    }
}

/** The code plus a ready-to-send line — the user shares it manually. */
@Composable
private fun InviteCode(context: Context, invite: InviteDto) {
    // Only `REGISTRATION` gets the sign-up message; every other kind gets the add-me-as-contact
    // message. The copy button puts just the bare code on the clipboard, while the send button
    // uses this full line.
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
            TextButton(onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Код Mess", invite.code))
            }, content = copyLabel)
            // Let the user pick an app to send the code with.
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                context.startActivity(Intent.createChooser(send, "Отправить код"))
            }, content = sendLabel)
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
    val contactsState = remember { mutableStateOf<List<ContactDto>>(emptyList()) }
    val contacts by contactsState
    // A snapshot list, so each toggle in `ContactPicker` recomposes the create button's enabled
    // check.
    val selected = remember { mutableStateListOf<Long>() }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { loadContacts(session, contactsState) }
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
                label = nameLabel, modifier = Modifier.fillMaxWidth(),
            )
            // Weight 1 lets the picker take the space left over, keeping the create button at the
            // bottom of the column.
            ContactPicker(contacts, selected, Modifier.weight(1f))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // For example, a name of "  " or an empty selection leaves the button disabled, so
            // `createGroup` always gets a non-blank trimmed name and at least one id.
            Button(
                onClick = {
                    scope.attempt(onError = { error = it }) {
                        // `toList()` passes a snapshot of the selection, and `onCreated` gets the
                        // new group's id only if creation did not throw.
                        onCreated(session.store.createGroup(name.trim(), selected.toList()).id)
                    }
                },
                enabled = name.isNotBlank() && selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
                content = createLabel,
            )
        }
    }
}

/**
 * Shows `contacts` and passes the caller's `chosen` list to `ContactListItem`, so any selection
 * changes go straight into the caller's list.
 */
@Composable
fun ContactPicker(
    contacts: List<ContactDto>,
    chosen: MutableList<Long>,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier) {
        if (contacts.isEmpty()) {
            item(content = noAddableContactsItem)
        }
        val contactItem = ContactListItem(contacts, chosen)
        // Items are built by index, with each contact's id as its key; `contactItem` is created
        // once per list build and called for each row.
        items(contacts.size, key = { contacts[it].id }) { i -> contactItem(this, i) }
    }
}

/** Pick a destination chat for content shared into the app, then hand it off. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShareScreen(session: Session, content: SharedContent, onBack: () -> Unit, onSent: (Long) -> Unit) {
    val store = session.store
    // Recomposes whenever the store's chat list changes, so chats added while this screen is open
    // appear here.
    val chats by store.chats.collectAsState()
    val context = LocalContext.current
    // Summary of what is being shared: three files plus text give "файлов: 3, текст", and files
    // alone give only the count part.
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
            items(chats, key = { it.id }) { chat ->
                val preview = chat.lastMessage
                // The files and text are sent before onSent opens the chat.
                ListItem(
                    leadingContent = { ChatAvatar(chat, store) },
                    headlineContent = { Text(displayTitle(chat, store.me)) },
                    supportingContent = {
                        if (preview != null) Text(previewOf(preview, chat, store.me.id), maxLines = 1)
                    },
                    modifier = Modifier.combinedClickable(onClick = {
                        store.send(chat.id, content.text, content.uris.map { UriUploadSource(context, it) })
                        onSent(chat.id)
                    }),
                )
                // One divider under every chat row, coloured from the `localTg` theme rather than
                // Material defaults.
                HorizontalDivider(color = localTg.current.divider)
            }
        }
    }
}
