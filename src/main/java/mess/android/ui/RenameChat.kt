/*
 * Renames the group to the current title text with surrounding whitespace trimmed.
 */
package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.client.ChatStore
import mess.shared.ChatDto

suspend fun renameChat(
    store: ChatStore,
    chat: ChatDto,
    titleState: MutableState<String>,
) {
    store.renameGroup(chat.id, titleState.value.trim())
}
