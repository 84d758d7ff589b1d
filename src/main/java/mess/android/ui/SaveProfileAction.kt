package mess.android.ui

import androidx.compose.runtime.MutableState

import mess.client.ChatStore

/**
 * Both fields are trimmed; onSaved runs only if updateProfile does not throw.
 */
internal fun saveProfile(
    store: ChatStore,
    onSaved: () -> Unit,
    nameDelegate: MutableState<String>,
    bioDelegate: MutableState<String>,
): suspend () -> Unit = {
    store.updateProfile(
        displayName = nameDelegate.value.trim(),
        bio = bioDelegate.value.trim(),
    )
    onSaved()
}
