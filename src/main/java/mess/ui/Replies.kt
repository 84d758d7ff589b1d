/*
 * Builds the reply-related Compose pieces of the chat screen: the quote shown inside a message,
 * the bar shown while a reply is being composed, and a round selection marker. Both reply views
 * take their second line from quoteText, which falls back to attachmentLabel, so every reply
 * preview follows the same precedence of deleted state, text and attachment. Colors come from the
 * theme read through localTg.current.
 */
package mess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import mess.shared.FileDto
import mess.shared.ReplyDto

/**
 * Chooses by MIME prefix only: "image/png" or "video/mp4" get a fixed label, while anything else,
 * such as "application/pdf", shows the file's own name.
 */
fun attachmentLabel(file: FileDto): String = when {
    file.mime.startsWith("image/") -> "Фото"
    file.mime.startsWith("video/") -> "Видео"
    else -> file.name
}

/** One-line preview of the replied-to message: its text, or a label for its attachment. */
fun quoteText(reply: ReplyDto): String = when {
    // Order matters: the deleted check comes first so a deleted reply never shows leftover text or
    // attachment, and text beats attachment when both exist; with none of them the result is an
    // empty string.
    reply.deleted -> "Сообщение удалено"
    reply.text.isNotBlank() -> reply.text
    reply.attachment != null -> attachmentLabel(reply.attachment)
    else -> ""
}

/**
 * Compact, clickable quote of a replied-to message, drawn inside a message bubble with an optional
 * image thumbnail.
 */
@Composable
fun ReplyQuote(
    reply: ReplyDto,
    outgoing: Boolean,
    thumbnail: ImageBitmap?,
    onClick: () -> Unit
) {
    val t = localTg.current
    // Incoming quotes take a per-sender color from the palette; a null senderId falls back to 0L,
    // so all such senders share one color.
    val tint = if (outgoing) t.outgoingMeta else paletteColor(senderPalette, reply.senderId ?: 0L)
    // IntrinsicSize.Min gives the row a definite height from its content, which lets the
    // fillMaxHeight accent bar below match the text column instead of stretching; clipping before
    // clickable keeps the ripple inside the rounded corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(tint.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .height(IntrinsicSize.Min)
            .padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(tint))
        if (thumbnail != null) {
            Image(
                bitmap = thumbnail,
                contentDescription = null,
                modifier = Modifier.padding(start = 6.dp, top = 4.dp, bottom = 4.dp)
                    .size(34.dp).clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Column(
            modifier = Modifier.padding(start = 7.dp, top = 3.dp, bottom = 3.dp)
        ) {
            Text(
                reply.senderName, color = tint,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            val quote = quoteText(reply)
            Text(
                quote,
                color = if (reply.text.isBlank() || reply.deleted) t.secondaryText else t.text,
                style = TextStyle(
                    fontSize = 13.sp,
                    fontStyle = if (reply.deleted) FontStyle.Italic else FontStyle.Normal
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Full-width strip shown above the input while composing a reply; the title and icon defaults can
 * be overridden by callers, and onClose only reports the close tap.
 */
@Composable
fun ReplyBar(
    reply: ReplyDto,
    onClose: () -> Unit,
    title: String = "В ответ ${reply.senderName}",
    icon: ImageVector = TgIcons.reply
) {
    val t = localTg.current
    Row(
        modifier = Modifier.fillMaxWidth().background(t.panel)
            .padding(start = 14.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TgIcon(icon, tint = t.accent, size = 24.dp)
        Box(Modifier.padding(start = 12.dp).width(2.dp).height(34.dp).background(t.accent))
        // weight(1f) lets the text column take the leftover width, so the close button stays at
        // the end and long lines ellipsize.
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(title, color = t.accent,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(quoteText(reply), color = t.secondaryText, style = TextStyle(fontSize = 14.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onClose) {
            TgIcon(TgIcons.close, tint = t.secondaryText, size = 22.dp, contentDescription = "Отменить")
        }
    }
}

/** Round selection marker: a filled check when selected, an outlined translucent circle otherwise. */
@Composable
fun SelectionCheck(checked: Boolean, modifier: Modifier = Modifier) {
    val t = localTg.current
    Box(modifier.size(24.dp), contentAlignment = Alignment.Center) {
        // The 22dp white disc sits centered under the 24dp check icon to fill its interior;
        // unchecked shows a white ring over a translucent black fill.
        if (checked) {
            Box(Modifier.size(22.dp).clip(CircleShape).background(Color.White))
            TgIcon(TgIcons.checkCircle, tint = t.accent, size = 24.dp)
        } else {
            Box(
                Modifier.size(22.dp).clip(CircleShape)
                    .border(2.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                    .background(Color(0x22000000))
            )
        }
    }
}
