/*
 * Icons built once, when the object is first used, as single-path ImageVectors drawn on a 24-unit
 * grid. Each icon's path comes from two PathBuilder helpers: poly for closed polygons and disc for
 * full circles. Several shapes can share one path, as with the three bars of menu. The fill is
 * black because the color comes from the tint applied where the icon is drawn.
 */
package mess.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp

/**
 * Placeholder icons: one plain solid shape each on a 24×24 grid, all told apart by their outline
 * (TgIcon tints them).
 */
object TgIcons {
    /**
     * The 24f viewport matches the 24dp default size, so one grid unit is one dp at that size.
     */
    private fun icon(name: String, draw: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(pathData = PathData(draw), fill = SolidColor(Color.Black))
            .build()

    /** A closed polygon through the points (x0, y0, x1, y1, …). */
    private fun PathBuilder.poly(vararg p: Float) {
        // Values are read as x,y pairs: an odd count fails at p[i + 1], and fewer than two values
        // fail at once. For play (6f, 3f, 20f, 12f, 6f, 21f) this gives moveTo(6,3),
        // lineTo(20,12), lineTo(6,21) and then close.
        moveTo(p[0], p[1])
        for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1])
        close()
    }

    /**
     * Two half-circle arcs, left point to right point and back again, with the same sweep flag;
     * together they trace the whole circle. For disc(10f, 10f, 6f) the circle spans x 4 to 16.
     */
    private fun PathBuilder.disc(cx: Float, cy: Float, r: Float) {
        moveTo(cx - r, cy)
        arcTo(r, r, 0f, true, false, cx + r, cy)
        arcTo(r, r, 0f, true, false, cx - r, cy)
        close()
    }

    /**
     * A left-pointing arrow: the tip is at (4,12), and the shaft runs from x 13 to 20 between y 9
     * and 15.
     */
    val back = icon("back") { poly(4f, 12f, 13f, 3f, 13f, 9f, 20f, 9f, 20f, 15f, 13f, 15f, 13f, 21f) }
    val arrowDown = icon("arrowDown") { poly(9f, 3f, 15f, 3f, 15f, 12f, 20f, 12f, 12f, 21f, 4f, 12f, 9f, 12f) }
    val play = icon("play") { poly(6f, 3f, 20f, 12f, 6f, 21f) }
    val close = icon("close") { poly(5f, 3f, 12f, 10f, 19f, 3f, 21f, 5f, 14f, 12f, 21f, 19f, 19f, 21f, 12f, 14f, 5f, 21f, 3f, 19f, 10f, 12f, 3f, 5f) }
    val plus = icon("plus") { poly(10f, 3f, 14f, 3f, 14f, 10f, 21f, 10f, 21f, 14f, 14f, 14f, 14f, 21f, 10f, 21f, 10f, 14f, 3f, 14f, 3f, 10f, 10f, 10f) }
    /**
     * Three bars, each 2 units tall, at y 5, 11 and 17.
     */
    val menu = icon("menu") { poly(3f, 5f, 21f, 5f, 21f, 7f, 3f, 7f); poly(3f, 11f, 21f, 11f, 21f, 13f, 3f, 13f); poly(3f, 17f, 21f, 17f, 21f, 19f, 3f, 19f) }
    /**
     * The lens is the disc from 4 to 16; the handle is a thin slanted quad from about (14,15) out
     * to (21,20).
     */
    val search = icon("search") { disc(10f, 10f, 6f); poly(14f, 15f, 15f, 14f, 21f, 20f, 20f, 21f) }
    val edit = icon("edit") { poly(3f, 21f, 4f, 16f, 16f, 4f, 20f, 8f, 8f, 20f) }
    val check = icon("check") { poly(3f, 12f, 5f, 10f, 9f, 14f, 19f, 4f, 21f, 6f, 9f, 18f) }
    /**
     * The first check is shifted left and down; the second poly adds only the right-hand stroke of
     * a second check.
     */
    val doubleCheck = icon("doubleCheck") { poly(1f, 13f, 3f, 11f, 6f, 14f, 14f, 6f, 16f, 8f, 6f, 18f); poly(10f, 16f, 20f, 6f, 22f, 8f, 12f, 18f) }
    val checkCircle = icon("checkCircle") { disc(12f, 12f, 9f) }
    val clock = icon("clock") { poly(12f, 3f, 20f, 7f, 20f, 17f, 12f, 21f, 4f, 17f, 4f, 7f) }
    /**
     * Two triangles meet at the waist, between x 11 and 13 at y 12.
     */
    val hourglass = icon("hourglass") { poly(5f, 3f, 19f, 3f, 13f, 12f, 19f, 21f, 5f, 21f, 11f, 12f) }
    val delete = icon("delete") { poly(4f, 5f, 20f, 5f, 18f, 21f, 6f, 21f) }
    val archive = icon("archive") { poly(3f, 4f, 21f, 4f, 21f, 8f, 19f, 8f, 19f, 20f, 5f, 20f, 5f, 8f, 3f, 8f) }
    val bell = icon("bell") { poly(12f, 3f, 18f, 8f, 18f, 16f, 20f, 18f, 4f, 18f, 6f, 16f, 6f, 8f) }
    /**
     * The bell outline with its upper-right side cut back to (18,12), plus a slash from the lower
     * left to the upper right.
     */
    val muted = icon("muted") { poly(12f, 3f, 18f, 8f, 18f, 12f, 8f, 18f, 4f, 18f, 6f, 16f, 6f, 8f); poly(3f, 20f, 20f, 3f, 21f, 4f, 4f, 21f) }
    val bookmark = icon("bookmark") { poly(6f, 3f, 18f, 3f, 18f, 21f, 12f, 16f, 6f, 21f) }
    val download = icon("download") { poly(10f, 3f, 14f, 3f, 14f, 10f, 18f, 10f, 12f, 16f, 6f, 10f, 10f, 10f); poly(4f, 18f, 20f, 18f, 20f, 21f, 4f, 21f) }
    val file = icon("file") { poly(5f, 2f, 14f, 2f, 19f, 7f, 19f, 22f, 5f, 22f) }
    val group = icon("group") { disc(8f, 8f, 4f); disc(16f, 8f, 4f); poly(1f, 20f, 4f, 14f, 20f, 14f, 23f, 20f) }
    val person = icon("person") { disc(12f, 7f, 4f); poly(4f, 21f, 6f, 14f, 18f, 14f, 20f, 21f) }
    /**
     * The person shape is moved left to make room for a plus sign at the right, whose arms are 2
     * units thick and centred on (19,10).
     */
    val personAdd = icon("personAdd") { disc(9f, 7f, 4f); poly(2f, 21f, 4f, 14f, 14f, 14f, 16f, 21f); poly(18f, 6f, 20f, 6f, 20f, 9f, 23f, 9f, 23f, 11f, 20f, 11f, 20f, 14f, 18f, 14f, 18f, 11f, 15f, 11f, 15f, 9f, 18f, 9f) }
    val pin = icon("pin") { poly(12f, 2f, 18f, 9f, 13f, 14f, 12f, 22f, 11f, 14f, 6f, 9f) }
    val reply = icon("reply") { poly(3f, 10f, 10f, 4f, 10f, 7f, 21f, 7f, 21f, 19f, 17f, 19f, 17f, 12f, 10f, 12f, 10f, 16f) }
    /**
     * A bracket open on the right, plus an arrow pointing right whose tip is at (21,12).
     */
    val logout = icon("logout") { poly(3f, 3f, 12f, 3f, 12f, 6f, 6f, 6f, 6f, 18f, 12f, 18f, 12f, 21f, 3f, 21f); poly(14f, 7f, 21f, 12f, 14f, 17f, 14f, 14f, 9f, 14f, 9f, 10f, 14f, 10f) }
}
