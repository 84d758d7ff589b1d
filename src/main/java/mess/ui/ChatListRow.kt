/*
 * Compose rows for the chat list and its search results, all taking their colors from
 * LocalTg.current. ChatListRow lays out one ChatRowData in two text lines beside a caller-supplied
 * avatar slot. ArchiveRow is the fixed archive entry, and SectionHeader labels a group of results.
 * Both row kinds show their unread number through the private Badge, so a count looks the same
 * wherever it appears.
 */
package mess.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of the chat list: avatar, title, time and ticks, the preview line and the badges. */
@Composable
fun ChatListRow(row: ChatRowData, selected: Boolean, avatar: @Composable () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalTg.current
    // A selected row uses selectedChat at a quarter alpha over nothing else; any other row uses
    // the plain panel color.
    Row(
        modifier.fillMaxWidth().background(if (selected) colors.selectedChat.copy(alpha = 0.25f) else colors.panel)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            avatar()
            // The Box stacks the online dot on top of the avatar, pinned to its bottom-right
            // corner.
            if (row.online) OnlineDot(modifier = Modifier.align(Alignment.BottomEnd))
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the leftover width through weight(1f), so the mute icon, ticks
                // and time keep their room and a long title is ellipsized instead.
                Text(row.title, Modifier.weight(1f), color = colors.panelText, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
                if (row.muted) TgIcon(TgIcons.muted, colors.secondaryText, 14.dp, Modifier.padding(start = 4.dp), "Без звука")
                // With null ticks nothing is drawn; READ gives the double check, and every other
                // Ticks value gives the single check.
                row.ticks?.let { TgIcon(if (it == Ticks.READ) TgIcons.doubleCheck else TgIcons.check, colors.readTicks, 16.dp, Modifier.padding(start = 4.dp)) }
                Text(row.time, Modifier.padding(start = 4.dp), color = colors.secondaryText, style = TextStyle(fontSize = 13.sp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The first match wins: typing beats draft, and a draft beats the last message.
                // For example, typing "печатает…" with draft "hi" shows "печатает…"; draft "hi"
                // alone shows "Черновик: hi"; sender "Bob" with preview "ok" shows "Bob: ok".
                val line = when {
                    row.typing != null -> row.typing
                    row.draft != null -> "Черновик: ${row.draft}"
                    row.sender != null -> "${row.sender}: ${row.preview}"
                    else -> row.preview
                }
                // Only the typing line is drawn in the accent color; every other line is secondary
                // text.
                Text(line, Modifier.weight(1f), color = if (row.typing != null) colors.accent else colors.secondaryText,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyle(fontSize = 15.sp))
                // An unread count hides the pin, so the pin shows only at zero unread. A muted
                // chat's count uses the muted badge color.
                if (row.unread > 0) Badge(row.unread.toString(), if (row.muted) colors.mutedBadge else colors.unreadBadge)
                else if (row.pinned) TgIcon(TgIcons.pin, colors.secondaryText, 16.dp, Modifier.padding(start = 4.dp), "Закреплён")
            }
        }
    }
}

/** The archive entry on top of the chat list: the archived chats' titles and their unread count. */
@Composable
fun ArchiveRow(titles: String, unread: Int, modifier: Modifier = Modifier) {
    val colors = LocalTg.current
    Row(modifier.fillMaxWidth().background(colors.panel).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The inner 10dp padding around the 20dp icon makes a 40dp circle, and the outer 7dp
        // padding sits outside that circle.
        Box(Modifier.padding(7.dp).background(colors.mutedBadge, CircleShape).padding(10.dp)) {
            TgIcon(TgIcons.archive, colors.panel, 20.dp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text("Архив", color = colors.panelText, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
            Text(titles, color = colors.secondaryText, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyle(fontSize = 15.sp))
        }
        // Archive counts always use the muted badge color, whatever the chats' own settings.
        if (unread > 0) Badge(unread.toString(), colors.mutedBadge)
    }
}

/** A heading over a group of search results. */
@Composable
fun SectionHeader(text: String) {
    val colors = LocalTg.current
    // The padding comes after background, so the divider color fills the padding area too.
    Text(text, Modifier.fillMaxWidth().background(colors.divider).padding(horizontal = 16.dp, vertical = 6.dp),
        color = colors.secondaryText, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium))
}

/**
 * Text on a colored CircleShape, which becomes a pill once the text is wider than it is tall; the
 * text is always white.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Text(text, Modifier.padding(start = 6.dp).background(color, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
        color = Color.White, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium))
}
