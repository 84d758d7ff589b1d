/*
 * Compose pieces for a chat bubble: a time-and-ticks meta row, a layout that fits that meta onto
 * the last text line or drops it below, a service pill, a circular avatar and an online dot.
 * TextWithMeta passes a callback into its text slot and reads the captured TextLayoutResult while
 * measuring. The text composable must invoke that callback for the real last-line end to be used.
 * The pill and dot take their colors from LocalTg.
 */
package mess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Message time with an optional edited mark and, when given, delivery ticks. */
@Composable
fun MessageMeta(time: String, edited: Boolean, status: Ticks?, metaColor: Color, readTickColor: Color) {
    val (ticks, color, ticksColor) = Triple(status, metaColor, readTickColor)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text((if (edited) "изм. " else "") + time, color = color, style = TextStyle(fontSize = 12.sp))
        // A null status draws only the time. The clock for SENDING is 12dp against 15dp for the
        // checks, and only READ takes readTickColor.
        if (ticks != null) {
            TgIcon(
                when (ticks) {
                    Ticks.READ -> TgIcons.doubleCheck
                    Ticks.SENT -> TgIcons.check
                    Ticks.SENDING -> TgIcons.clock
                },
                tint = if (ticks == Ticks.READ) ticksColor else color,
                size = if (ticks == Ticks.SENDING) 12.dp else 15.dp,
                modifier = Modifier.padding(start = 3.dp),
            )
        }
    }
}

/** Width of the bubble tail. */
val tailWidth = 6.dp

/** Lays out message text together with its meta. If the meta fits after the
 * end of the last text line (plus [gap]) within the max width, it sits on that
 * line; otherwise it drops below the text. The meta is always placed at the
 * bottom-right corner. */
@Composable
fun TextWithMeta(
    text: @Composable (onTextLayout: (TextLayoutResult) -> Unit) -> Unit,
    meta: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    gap: Dp = 8.dp,
) {
    // This is a plain local, not state. It is filled when the text reports its layout and read
    // during measurement. Until then, measurement falls back to the full text width as the last
    // line's end.
    var textLayout: TextLayoutResult? = null
    // Example with maxWidth 300px, last line ending at 200px and an 8px gap: lastW is 208. A 60px
    // meta gives 268 ≤ 300, so it stays inline and the height is the taller child. A 100px meta
    // gives 308 > 300, so it moves below and the height is the sum.
    Layout(
        content = {
            text {
                textLayout = it
            }
            meta()
        },
        modifier = modifier,
        measurePolicy = { (textM, metaM), constraints ->
            val size = constraints.copy(minWidth = 0, minHeight = 0)
            val t = textM.measure(constraints)
            val m = metaM.measure(size)
            val g = gap.roundToPx()
            val lastW = (textLayout?.let { it.getLineRight(it.lineCount - 1).toInt() } ?: t.width) + g
            val inline = m.width + lastW <= constraints.maxWidth
            val w = if (inline) maxOf(t.width, lastW + m.width) else maxOf(t.width, m.width)
            val h = if (inline) maxOf(t.height, m.height) else t.height + m.height
            layout(w, h) {
                // Whether inline or below, the text sits at the top-left and the meta is anchored
                // to the bottom-right corner of the measured box.
                t.place(0, 0)
                m.place(w - m.width, h - m.height)
            }
        },
    )
}

/**
 * Rounded label with 12dp corners. It is clipped before its background is painted, so the color
 * follows the rounded shape.
 */
@Composable
fun ServicePill(text: String, modifier: Modifier = Modifier) {
    val colors = LocalTg.current
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.servicePill)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(text, color = colors.servicePillText, style = TextStyle(fontSize = 13.sp))
    }
}

/** Circular avatar: the image if given, otherwise the label or the name's initials. */
@Composable
fun Avatar(name: String, seed: Long, size: Dp, image: ImageBitmap? = null, label: String? = null, modifier: Modifier = Modifier) {
    Box(modifier.size(size).clip(CircleShape).background(paletteColor(avatarPalette, seed)), contentAlignment = Alignment.Center) {
        if (image != null) {
            Image(image, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // A non-null label wins, even when empty. Otherwise the name is split on single
            // spaces, empty pieces are dropped and two initials are taken, so "  anna  lee kim"
            // gives "AL" and a blank name gives "?". The font is 40% of the size, so a 40dp avatar
            // gets 16sp.
            Text(
                label ?: name.trim().split(' ').filter { it.isNotEmpty() }.take(2)
                    .joinToString("") { it.first().uppercase() }.ifEmpty { "?" },
                color = Color.White,
                style = TextStyle(fontSize = (size.value * 0.4f).sp),
            )
        }
    }
}

/**
 * Panel-colored circle whose 2dp padding leaves a ring around an inner onlineDot circle. The
 * default 12dp outer size yields an 8dp dot.
 */
@Composable
fun OnlineDot(size: Dp = 12.dp, modifier: Modifier = Modifier) {
    val t = LocalTg.current
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(t.panel)
            .padding(2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(Modifier.fillMaxSize().clip(CircleShape).background(t.onlineDot))
    }
}
