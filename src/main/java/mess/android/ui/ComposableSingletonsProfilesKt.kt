package mess.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once when the object loads, so every caller shares the same lambda instance.
 */
internal object ComposableSingletonsProfilesKt {
    internal val removePhotoLabel: @Composable (() -> Unit) = { Text("Удалить фото") }

    internal val titleLabel: @Composable (() -> Unit) = { Text("Название") }

    internal val bioLabel: @Composable (() -> Unit) = { Text("О себе") }

    internal val nameLabel: @Composable (() -> Unit) = { Text("Имя") }

    // Empty content slot.
    internal val emptyContent: @Composable (() -> Unit) = {}

    /**
     * These take a RowScope receiver, so they only fit slots that lay content out in a row.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

    internal val addChosenLabel: @Composable RowScope.() -> Unit = { Text("Добавить выбранных") }

    internal val saveTitleLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }
}
