/*
 * Adds the row's message id to selected if it is absent, otherwise removes it.
 */
package mess.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

class ToggleSelection(
    private val selected: SnapshotStateList<Long>,
    private val row: Row,
) : () -> Unit {
    override operator fun invoke() {
        val contains: Boolean = selected.contains((row as MessageItem).message.id)
        // The cast above smart-casts row, so no second cast is needed here.
        val id: Long = row.message.id
        if (contains) selected.remove(element = id) else selected.add(element = id)
    }
}
