package mess.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These lambdas capture nothing, so each val is one instance shared by every call site and
 * recomposition.
 */
private val emptyContent: @Composable () -> Unit = {}
private val noContactsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Контактов пока нет.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
/**
 * Divider and two texts are emitted with no wrapping container, so the enclosing item decides how
 * they are arranged.
 */
private val addPersonItem: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    Text(
        "Добавить человека",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Отправьте свой код человеку, у которого уже есть аккаунт, или введите его код.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * A RowScope receiver means this fits only slots typed RowScope.() -> Unit; the other RowScope
 * labels follow the same rule.
 */
private val myCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Мой код")
}

/**
 * A plain receiver fits slots typed () -> Unit, unlike the RowScope labels.
 */
private val otherCodeLabel: @Composable () -> Unit = {
    Text("Код от другого человека")
}

private val addLabel: @Composable RowScope.() -> Unit = {
    Text("Добавить")
}

private val registrationCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Код для регистрации нового человека")
}

private val copyLabel: @Composable RowScope.() -> Unit = {
    Text("Копировать")
}

private val sendLabel: @Composable RowScope.() -> Unit = {
    Text("Отправить")
}

private val nameLabel: @Composable () -> Unit = {
    Text("Название")
}

private val createLabel: @Composable RowScope.() -> Unit = {
    Text("Создать")
}

private val noAddableContactsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Нет контактов, которых можно добавить.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
