/*
 * Renders forward-dialog list entries by index: Content looks up the chat at position i in items
 * and lays out its avatar and title in one row. The store is used both to draw the avatar and to
 * supply the current user (store.me) when the chat's display title is built.
 */
package mess.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.displayTitle

/** Row for one chat in the forward dialog; clicking it picks that chat. */
internal class ForwardDialogItemContent(private val items: List<mess.shared.ChatDto>, private val onPick: (Long) -> Unit, private val store: mess.client.ChatStore, private val colors: mess.ui.TgColors) {
    @Composable fun androidx.compose.foundation.lazy.LazyItemScope.Content(i: Int) {
        // This throws if i is outside items, so the index must come from the same list the lazy
        // list was sized by.
        val c = items[i]
        Row(
            Modifier.fillMaxWidth().clickable { onPick(c.id) }.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatAvatar(c, store, 46.dp)
            // Long titles stay on one line, cut with an ellipsis.
            Text(c.displayTitle(store.me), Modifier.padding(start = 14.dp), color = colors.panelText, maxLines = 1, overflow = TextOverflow.Ellipsis, style = androidx.compose.ui.text.TextStyle(fontSize = 16.sp))
        }
    }
}
