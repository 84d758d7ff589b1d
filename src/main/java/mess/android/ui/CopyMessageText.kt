/*
 * Hands the row's message text, with the context, to copy; a row that is not a MessageItem makes
 * the cast throw.
 */
package mess.android.ui

import android.content.Context

class CopyMessageText(
    private val row: Row,
    private val context: Context,
) : () -> Unit {
    override operator fun invoke() {
        copy(
            context,
            (row as MessageItem).message.text,
        )
    }
}
