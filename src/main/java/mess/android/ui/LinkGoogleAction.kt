/*
 * Builds a suspend action that links a Google credential to the store. Only a cancelled sign-in is
 * swallowed.
 */
package mess.android.ui

import android.content.Context

import androidx.compose.runtime.State

import mess.android.GoogleCancelled
import mess.android.googleCredential
import mess.client.ChatStore
import mess.shared.GoogleConfigDto

internal fun linkGoogle(
    store: ChatStore,
    context: Context,
    google: State<GoogleConfigDto>,
): suspend () -> Unit = {
    try {
        // The config is read when the action runs, and the !! throws if webClientId is null.
        val credential = googleCredential(context, google.value.webClientId!!)
        store.linkGoogle(credential)
    } catch (e: GoogleCancelled) {
        // свернул экран входа Google — тихо
    }
}
