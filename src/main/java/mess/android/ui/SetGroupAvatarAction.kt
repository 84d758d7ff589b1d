/*
 * Builds a suspend action that uploads the picked URI as the avatar of the chat with this id.
 */
package mess.android.ui

import android.content.Context
import android.net.Uri

import mess.android.UriUploadSource
import mess.client.ChatStore
import mess.shared.ChatDto

internal fun setGroupAvatar(
    store: ChatStore,
    chat: ChatDto,
    context: Context,
    uri: Uri,
): suspend () -> Unit = {
    store.setGroupAvatar(
        chat.id,
        UriUploadSource(context, uri),
    )
}
