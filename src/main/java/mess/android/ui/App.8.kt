package mess.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.ChatStore
import mess.client.displayTitle
import mess.client.previewBody
import mess.client.shortWhen
import mess.ui.LocalTg
import mess.ui.MessageHit

/**
 * Shows one message search hit. Tapping anywhere on the row calls onClick.
 */
@Composable
private fun MessageHitRow(hit: MessageHit, store: ChatStore, onClick: () -> Unit) {
    val colors = LocalTg.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(hit.chat, store, size = 54.dp)
        // This column fills the width left after the 54dp avatar and 12dp gap.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // The title takes weight(1f) so the timestamp keeps its natural width. A long
                // title is cut to one ellipsized line instead of pushing the time off the row.
                Text(displayTitle(hit.chat, store.me), color = colors.panelText,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                Text(shortWhen(hit.message.createdAt), color = colors.secondaryText,
                    style = TextStyle(fontSize = 13.sp))
            }
            Text(previewBody(hit.message), color = colors.secondaryText, style = TextStyle(fontSize = 15.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun DrawerMenu(
    store: ChatStore,
    onSaved: () -> Unit,
    onMyProfile: () -> Unit,
    onContacts: () -> Unit,
    onNewGroup: () -> Unit,
    onLogout: () -> Unit,
    close: () -> Unit,
) {
    val colors = LocalTg.current
    ModalDrawerSheet(
        drawerContainerColor = colors.panel,
        drawerShape = RectangleShape,
    ) {
        // Header: avatar and view-profile chevron; tapping opens my profile.
        Row(
            Modifier.fillMaxWidth()
                .clickable { close(); onMyProfile() }
                .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar takes the same close-then-open-profile action as the row, so a tap on it
            // opens my profile too. The name and photo are null while store.me is null, but the id
            // always comes from store.meId.
            AvatarView(
                name = store.me?.displayName, photoId = store.me?.photoId, id = store.meId, size = 64.dp,
                isSaved = false, store = store, onClick = { close(); onMyProfile() },
            )
            Icon(
                symbol("chevron.right"), contentDescription = art.Strings["drawer.profile"],
                tint = colors.accentText,
                modifier = Modifier.padding(start = 8.dp).size(22.dp),
            )
        }
        HorizontalDivider(color = colors.separator)
        Spacer(Modifier.height(8.dp))

        // Chats only closes the drawer and calls no navigation callback.
        Drawer(art.Strings["drawer.chats"], "chat.bubble.fill") { close() }
        // These entries call close() before their callback, so the drawer is dismissed before the
        // next screen opens.
        Drawer(art.Strings["drawer.contacts"], "person.fill") { close(); onContacts() }
        Drawer(art.Strings["drawer.savedMessages"], "bookmark.fill") { close(); onSaved() }
        Drawer(art.Strings["drawer.newGroup"], "plus.circle.fill") { close(); onNewGroup() }
        Drawer(art.Strings["drawer.logout"], "rectangle.portrait.and.arrow.right", onLogout)
    }
}
