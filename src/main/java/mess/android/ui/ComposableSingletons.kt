package mess.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once when the object loads, so every caller shares the same lambda instance.
 */
internal object `ComposableSingletons$ProfilesKt` {
    internal val `lambda$260637785`: @Composable (() -> Unit) = { Text("Удалить фото") }

    internal val `lambda$1222842126`: @Composable (() -> Unit) = { Text("Название") }

    internal val `lambda$121561524`: @Composable (() -> Unit) = { Text("О себе") }

    internal val `lambda$2086092989`: @Composable (() -> Unit) = { Text("Имя") }

    // Empty content slot.
    internal val `lambda$-1429446118`: @Composable (() -> Unit) = {}

    /**
     * These take a RowScope receiver, so they only fit slots that lay content out in a row.
     */
    internal val `lambda$477883851`: @Composable RowScope.() -> Unit = { Text("Сохранить") }

    internal val `lambda$-674089588`: @Composable RowScope.() -> Unit = { Text("Добавить выбранных") }

    internal val `lambda$-694608365`: @Composable RowScope.() -> Unit = { Text("Сохранить") }
}
