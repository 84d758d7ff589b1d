/*
 * Wraps avatar removal in a suspend action to be run later.
 */
package mess.android.ui

import mess.client.ChatStore

internal fun removeAvatar(store: ChatStore): suspend () -> Unit = {
    store.removeAvatar()
}
