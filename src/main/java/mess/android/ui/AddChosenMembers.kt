package mess.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import mess.client.ChatStore
import mess.shared.ChatDto

/**
 * Adds the chosen contacts to [chat] and resets the picker.
 */
suspend fun addChosenMembers(
    store: ChatStore,
    chat: ChatDto,
    chosen: SnapshotStateList<Long>,
    addingState: MutableState<Boolean>,
) {
    // If this throws, the picker keeps its selection and stays open.
    store.addMembers(chat.id, chosen.toList())
    chosen.clear()
    addingState.value = false
}
