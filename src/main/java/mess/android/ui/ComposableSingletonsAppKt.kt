/*
 * Keeps fixed composable lambdas as fields of one object, so each lambda is built once at first
 * use and the same instance is shared by every caller.
 */
package mess.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import mess.ui.SectionHeader
import mess.ui.TgIcon
import mess.ui.TgIcons

internal object ComposableSingletonsAppKt {

    val text1: @Composable (() -> Unit) = {
        Text("1")
    }

    /**
     * The content description gives screen readers a label for this icon, since it shows no text.
     */
    val editIcon: @Composable (() -> Unit) = {
        TgIcon(TgIcons.edit, Color.White, 24.dp, contentDescription = "Новое сообщение")
    }

    /**
     * The LazyItemScope receiver lets these lambdas be passed directly as item content in a lazy
     * list.
     */
    val sectionChats: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader("Чаты")
    }

    val sectionMessages: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader("Сообщения")
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons.
     */
    val textUpdate: @Composable (RowScope.() -> Unit) = {
        Text("Обновить")
    }

    val textInstall: @Composable (RowScope.() -> Unit) = {
        Text("Установить")
    }

    val textRetry: @Composable (RowScope.() -> Unit) = {
        Text("Повторить")
    }
}
