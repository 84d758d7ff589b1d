/*
 * Builds a chat-bubble outline from a rounded rectangle plus an optional tail. The corners on the
 * sender's side shrink when the bubble joins a neighbour above or below. The tail is drawn into a
 * strip kept on that side, on the right for outgoing and on the left for incoming, and everything
 * becomes one Outline.Generic path.
 */
package mess.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Пузырь: скруглённый прямоугольник + хвостик в нижнем углу, если задан tail. */
class BubbleShape(
    private val outgoing: Boolean,
    private val tail: Boolean,
    private val joinedAbove: Boolean,
    private val joinedBelow: Boolean,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { 16.dp.toPx() }
        val small = with(density) { 5.dp.toPx() }
        val tailW = with(density) { tailWidth.toPx() }
        // The body leaves a strip tailW pixels wide free on the tail side, even when tail is
        // false.
        val left = if (outgoing) 0f else tailW
        val right = if (outgoing) size.width - tailW else size.width
        val topSmall = if (joinedAbove) small else r
        // With a tail, the bottom corner on the tail side is square so the tail meets the body
        // flush. At density 2, r is 32px and small is 10px.
        val bottomSmall = if (tail) 0f else if (joinedBelow) small else r
        // RoundRect takes corners as top-left, top-right, bottom-right, bottom-left, so outgoing
        // bubbles shrink their right corners and incoming bubbles their left ones.
        val rect = if (outgoing) RoundRect(
            left, 0f, right, size.height,
            CornerRadius(r, r), CornerRadius(topSmall, topSmall),
            CornerRadius(bottomSmall, bottomSmall), CornerRadius(r, r),
        ) else RoundRect(
            left, 0f, right, size.height,
            CornerRadius(topSmall, topSmall), CornerRadius(r, r),
            CornerRadius(r, r), CornerRadius(bottomSmall, bottomSmall),
        )
        val path = Path().apply { addRoundRect(rect) }
        if (tail) {
            val h = size.height
            val hh = with(density) { 12.dp.toPx() }
            val tp = Path()
            if (outgoing) {
                // The tail starts 12dp above the bottom, curves out to the outer bottom corner and
                // returns along the bottom edge.
                tp.moveTo(right, h - hh)
                tp.quadraticTo(right + tailW * 0.15f, h - 1f, size.width, h)
                tp.lineTo(right, h)
                tp.close()
            } else {
                tp.moveTo(left, h - hh)
                tp.quadraticTo(left - tailW * 0.15f, h - 1f, 0f, h)
                tp.lineTo(left, h)
                tp.close()
            }
            path.addPath(tp)
        }
        return Outline.Generic(path)
    }
}
