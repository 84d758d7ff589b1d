/*
 * Wraps the Material3 Icon in one call that takes a tint and a single size, which defaults to 20
 * dp.
 */
package mess.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TgIcon(icon: ImageVector, tint: Color, size: Dp = 20.dp, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // The size is added to the end of the caller's modifier chain and sets width and height alike.
    Icon(icon, contentDescription = contentDescription, modifier = modifier.size(size), tint = tint)
}
