/*
 * Display values for one chat-list row, filled in by chatRowData.
 */
package mess.ui

data class ChatRowData(
    val title: String,
    val sender: String?,
    val preview: String,
    val draft: String?,
    val typing: String?,
    val time: String,
    val ticks: Ticks?,
    val unread: Int,
    val muted: Boolean,
    val pinned: Boolean,
    val online: Boolean,
)
