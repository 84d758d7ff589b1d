/*
 * Wraps the store's unlinkGoogle call in a suspend action to be run later.
 */
package mess.android.ui

import mess.client.ChatStore

internal fun unlinkGoogle(store: ChatStore): suspend () -> Unit = {
    store.unlinkGoogle()
}
