package mess.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import mess.ui.LocalTg

// Search field shown in the app bar.
// It draws a placeholder when the query is empty and a focusable text field
// that requests focus as soon as it appears.
@Composable
private fun AppBarSearch(query: String, onQuery: (String) -> Unit) {
    val colors = LocalTg.current
    // Remembered so that every recomposition uses the same requester the focus modifier is
    // attached to.
    val focus = remember { FocusRequester() }
    // Autofocus on open.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Box overlays the placeholder and the field at the same origin.
    Box {
        if (query.isEmpty()) {
            // Same 18.sp size as the field's text, so the placeholder lines up with typed text.
            Text("Поиск", color = colors.appBarSubtext, style = TextStyle(fontSize = 18.sp))
        }
        // Shows only the query the caller passes back.
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            textStyle = TextStyle(color = colors.appBarText, fontSize = 18.sp),
            cursorBrush = SolidColor(colors.appBarText),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )
    }
}
