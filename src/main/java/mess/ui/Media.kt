/*
 * Provides the Compose building blocks for showing message attachments, plus helpers that decide
 * how each attachment is shown. An attachment counts as a preview only if it has a thumbnail id
 * and is not expired. A message becomes a media tile only when it is not deleted, has blank text
 * and every attachment has a preview; otherwise attachments go through FileRow. MediaPreview draws
 * the tile, and ExpiryPill and MetaOverlay are small translucent chips. All composables read
 * colors from LocalTg.current.
 */
package mess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.durationText
import mess.client.isExpired
import mess.shared.FileDto
import mess.shared.MessageDto

/**
 * Case-sensitive prefix test on the MIME type: "video/mp4" is a video, "image/png" is not.
 */
fun FileDto.isVideo(): Boolean = mime.startsWith("video/")
/**
 * Needs both a thumbnail id and a non-expired file, so an expired attachment falls back to the
 * file card even if it still has a thumbnail id.
 */
val FileDto.hasPreview: Boolean get() = thumbnailId != null && !isExpired(this)
/** Render as a captionless media tile (image or video) rather than a file card. */
fun MessageDto.isMediaOnly(): Boolean = !deleted && text.isBlank() && attachments.isNotEmpty() && attachments.all { it.hasPreview }

/** File card: round action button followed by the name, details and optional extra content. */
@Composable
fun FileRow(
    name: String,
    details: String,
    outgoing: Boolean,
    icon: FileIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    extra: @Composable () -> Unit = {},
    ) {
    // The tint follows message direction and is replaced by secondary text color when the file is
    // gone.
    val colors = LocalTg.current
    val tint = if (outgoing) colors.outgoingFileIcon else colors.incomingFileIcon
    Row(
        modifier.widthIn(min = 200.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Gone state both greys the circle and disables the click, so onClick never runs for
        // an expired file; every other state stays tappable.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (icon == FileIcon.Gone) colors.secondaryText else tint)
                .clickable(enabled = icon != FileIcon.Gone, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Loading is matched with is because it carries a progress value, while the other
            // states are compared as single values.
            when (icon) {
                FileIcon.Download -> TgIcon(TgIcons.download, Color.White, 24.dp)
                is FileIcon.Loading -> {
                    // The 36dp ring and the close icon share the centered 44dp circle, so the
                    // cross sits inside the progress ring.
                    CircularProgressIndicator(
                        progress = { icon.progress },
                        modifier = Modifier.size(36.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                        trackColor = Color.Transparent,
                    )
                    TgIcon(TgIcons.close, Color.White, 18.dp)
                }
                FileIcon.Ready -> TgIcon(TgIcons.file, Color.White, 22.dp)
                FileIcon.Gone -> TgIcon(TgIcons.hourglass, Color.White, 20.dp)
            }
        }
        // The name is cut to one line with an ellipsis; the extra slot is drawn under the details
        // line.
        Column(Modifier.padding(start = 10.dp)) {
            Text(
                name,
                color = colors.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Text(
                details,
                color = if (outgoing) colors.outgoingMeta else colors.incomingMeta,
                style = TextStyle(fontSize = 13.sp))
            extra()
        }
    }
}

@Composable
fun MediaPreview(
    bitmap: ImageBitmap?,
    file: FileDto,
    width: Dp,
    modifier: Modifier = Modifier,
    corner: Dp = 12.dp,
    overlay: @Composable BoxScope.() -> Unit = {},
    ) {
    // The height > 0 check avoids dividing by zero. Missing size or zero height falls back to 4:3.
    val colors = LocalTg.current
    // Size the tile from the real aspect ratio so thumbnails aren't stretched.
    val aspect = if (file.width != null && file.height != null && file.height > 0)
        (file.width.toFloat() / file.height.toFloat()).coerceIn(0.6f, 2f) else 4f / 3f
    // Height is width / aspect. For 1920x1080 at 240dp wide, the ratio is 1.78 and the tile is
    // about 135dp tall. For 1080x1920 the ratio 0.56 is clamped to 0.6, giving 400dp. With no
    // size, the tile is 180dp tall.
    Box(
        modifier
            .size(width, width / aspect)
            .clip(RoundedCornerShape(corner))
            .background(if (colors.dark) Color(0xFF242F3D) else Color(0xFFDDE6D3)),
        contentAlignment = Alignment.Center,
    ) {
        // With a null bitmap, only the themed background shows. Crop fills the tile and trims
        // edges when clamping changed the ratio.
        if (bitmap != null) Image(
            bitmap, file.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Videos get a centered play badge; the duration label appears top-left only when
        // durationMs is non-null.
        if (file.isVideo()) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(Color(0x88000000)),
                contentAlignment = Alignment.Center,
            ) { TgIcon(TgIcons.play, Color.White, 28.dp) }
            file.durationMs?.let {
                Text(
                    durationText(it),
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(Color(0x88000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Color.White,
                    style = TextStyle(fontSize = 12.sp))
            }
        }
        // Drawn last so it sits above the image and video badges; the BoxScope receiver lets
        // callers align it.
        overlay()
    }
}

/** Small "⏳ time left" pill for disappearing media. */
@Composable
fun ExpiryPill(text: String, modifier: Modifier = Modifier) {
    // Uses the same translucent black, corner and padding as the video duration label so both
    // chips match.
    Row(
        modifier.background(Color(0x88000000), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(TgIcons.hourglass, Color.White, 12.dp)
        Text(text, Modifier.padding(start = 2.dp), color = Color.White, style = TextStyle(fontSize = 12.sp))
    }
}

/** Semi-opaque chip for metadata drawn over a media tile. */
@Composable
fun MetaOverlay(content: @Composable () -> Unit, modifier: Modifier = Modifier) {
    // The first padding sits outside the background, insetting the chip 6dp from the tile edge.
    // The second pads the content inside the chip.
    Box(
        modifier.padding(6.dp).background(Color(0x88000000), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
