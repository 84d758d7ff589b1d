/*
 * Builds a suspend action that saves the trimmed name and bio. onSaved runs only if updateProfile
 * returns normally.
 */
package mess.android.ui

import androidx.compose.runtime.MutableState

import mess.client.ChatStore

internal fun saveProfile(
    store: ChatStore,
    onSaved: () -> Unit,
    nameState: MutableState<String>,
    bioState: MutableState<String>,
): suspend () -> Unit = {
    store.updateProfile(
        displayName = nameState.value.trim(),
        bio = bioState.value.trim(),
    )
    onSaved()
}
