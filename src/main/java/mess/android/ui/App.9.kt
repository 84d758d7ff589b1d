package mess.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.android.MessApplication
import mess.client.ChatStore
import mess.client.UpdateState
import mess.client.Updater
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons

@Composable
private fun ColumnScope.drawerMenuContent(
    store: ChatStore,
    colors: mess.ui.TgColors,
    onClose: () -> Unit,
    onProfile: () -> Unit,
    onCreateGroup: () -> Unit,
    onContacts: () -> Unit,
    onBookmarks: () -> Unit,
    onLogout: () -> Unit,
) {
    // Collecting the profile flow makes the header recompose when the name, login or avatar
    // changes.
    val me by store.profile.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.appBar)
            .clickable {
                // The drawer is closed before the profile action runs; each menu item below keeps
                // the same close-then-act order.
                onClose()
                onProfile()
            }
            .statusBarsPadding()
            .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UserAvatar(
            me.displayName,
            me.id,
            me.avatarThumbId,
            store,
            64.dp,
        )
        Text(
            me.displayName,
            modifier = Modifier.padding(top = 14.dp),
            color = colors.appBarText,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
        Text(
            "@${me.login}",
            color = colors.appBarSubtext,
            style = TextStyle(fontSize = 14.sp),
        )
    }

    // This is a local composable, so it reads `colors` and `onClose` from the enclosing call
    // instead of taking them as parameters.
    @Composable
    fun Item(icon: ImageVector, label: String, onClick: () -> Unit) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Every item closes the drawer itself, so the callbacks passed in do not need
                    // to close it.
                    onClose()
                    onClick()
                }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TgIcon(icon, tint = colors.secondaryText, size = 24.dp)
            Text(
                label,
                Modifier.padding(start = 28.dp),
                color = colors.panelText,
                style = TextStyle(fontSize = 16.sp),
            )
        }
    }

    Item(TgIcons.person, "Мой профиль", onProfile)
    Item(TgIcons.group, "Создать группу", onCreateGroup)
    Item(TgIcons.personAdd, "Контакты", onContacts)
    Item(TgIcons.bookmark, "Избранное", onBookmarks)
    HorizontalDivider(color = colors.divider)
    Item(TgIcons.logout, "Выйти", onLogout)

    Text(
        "Mess 1.8",
        modifier = Modifier.padding(20.dp),
        color = colors.secondaryText,
        style = TextStyle(fontSize = 13.sp),
    )
}

@Composable
private fun UpdateBanner(application: MessApplication, updater: Updater) {
    val state by updater.state.collectAsState()
    // With no update pending, the banner emits nothing at all, so it takes no space above the
    // content.
    if (state == UpdateState.None) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Binding the delegated `state` to the local `s` lets the branches smart-cast it,
            // since a delegated property cannot be smart-cast.
            when (val s = state) {
                is UpdateState.Available -> {
                    // The weighted column fills the spare width, which pushes the buttons to the
                    // end of the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Доступна версия ${s.version}",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "Установить поверх текущей?",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Installs the exact version shown in the banner, taken from the `Available`
                    // state.
                    TextButton(onClick = { application.installUpdate(s.version) }) {
                        Text("Обновить")
                    }
                    TextButton(onClick = { updater.dismiss() }) { Text("Позже") }
                }

                is UpdateState.Downloading -> {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Загрузка ${s.version}…",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The bar has no progress value, so it runs as indeterminate for the whole
                        // download.
                        LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp))
                    }
                }

                is UpdateState.Downloaded -> {
                    Text(
                        "Установщик открыт — подтвердите установку",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { updater.dismiss() }) { Text("Скрыть") }
                }

                is UpdateState.Failed -> {
                    Text(
                        "Ошибка обновления: ${s.message}",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Retry starts a fresh update check rather than resuming the failed step.
                    TextButton(onClick = { application.checkForUpdates() }) { Text("Повторить") }
                    TextButton(onClick = { updater.dismiss() }) { Text("Скрыть") }
                }

                // This branch is never reached because of the early return above. It is kept so
                // the `when` covers every state.
                UpdateState.None -> Unit
            }
        }
    }
}
