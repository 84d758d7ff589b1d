/*
 * Builds a suspend action that uploads the picked content URI as the avatar.
 */
package mess.android.ui

import android.content.Context
import android.net.Uri

import mess.android.UriUploadSource
import mess.client.ChatStore

internal fun setAvatar(store: ChatStore, context: Context, uri: Uri): suspend () -> Unit = {
    store.setAvatar(UriUploadSource(context, uri))
}
