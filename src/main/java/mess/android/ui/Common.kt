/*
 * Shared Compose helpers for the Android UI: a Material 3 theme derived from a TgColors palette,
 * avatar composables that fetch thumbnail bytes through ChatStore and decode them off the main
 * thread, a status-bar icon effect, and the saved-chat label. MessTheme publishes the palette
 * through LocalTg alongside the Material scheme. ChatAvatar picks a thumbnail id and colour seed
 * by chat type, then passes the id through thumbnailBitmap into Avatar.
 */
package mess.android.ui

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mess.client.ChatStore
import mess.client.displayTitle
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.ui.Avatar
import mess.ui.LocalTg
import mess.ui.TgColors
import mess.ui.tgColorsForSystem

/** Material 3 theme built from the [TgColors] palette. */
@Composable
fun MessTheme(colors: TgColors = tgColorsForSystem(), content: @Composable () -> Unit) {
    // The dark branch sets onSurface from panelText, while the light branch leaves onSurface and
    // every slot not named here at the light scheme defaults.
    val scheme = if (colors.dark) darkColorScheme(
        primary = colors.accent,
        primaryContainer = Color(0xFF2B5278),
        secondaryContainer = Color(0xFF242F3D),
        background = colors.panel,
        surface = colors.panel,
        onSurface = colors.panelText,
        surfaceVariant = Color(0xFF242F3D),
        onSurfaceVariant = colors.secondaryText,
        surfaceContainer = colors.panel,
    ) else lightColorScheme(
        primary = colors.accent,
        primaryContainer = Color(0xFFD9EAFB),
        secondaryContainer = Color(0xFFF1F1F1),
        background = Color.White,
        surface = Color.White,
        surfaceVariant = Color(0xFFF1F1F1),
        onSurfaceVariant = colors.secondaryText,
        surfaceContainer = Color.White,
    )
    // The palette is provided both as LocalTg and through the Material scheme, so content can read
    // Tg-specific colours as well as the Material ones.
    CompositionLocalProvider(LocalTg provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

@Composable
fun Avatar(name: String, seed: Long, size: Dp = 44.dp, label: String? = null) {
    Avatar(name = name, seed = seed, size = size, label = label)
}

@Composable
fun thumbnailBitmap(store: ChatStore, thumbnailId: String?): ImageBitmap? {
    // The producer restarts whenever thumbnailId changes; the state is kept across changes, so a
    // null id or a failed fetch clears it.
    val bitmap by produceState<ImageBitmap?>(null, thumbnailId) {
        // A null id clears any bitmap left over from the previous id and ends the producer early.
        val id = thumbnailId ?: run { value = null; return@produceState }
        // Any exception from the thumbnail fetch is turned into null, so a failed fetch shows no
        // image instead of throwing.
        val bytes = runCatching { store.thumbnails.get(id) }.getOrNull()
        if (bytes != null) {
            value = withContext(Dispatchers.Default) {
                // decodeByteArray returns null for bytes it cannot decode, which also leaves the
                // avatar without an image.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        } else value = null
    }
    return bitmap
}

@Composable
fun UserAvatar(name: String, userId: Long, thumbnailId: String?, store: ChatStore, size: Dp = 44.dp) {
    Avatar(name = name, seed = userId, size = size, image = thumbnailBitmap(store, thumbnailId))
}

@Composable
fun ChatAvatar(chat: ChatDto, store: ChatStore, size: Dp = 44.dp) {
    // The other member is the first one whose id differs from the current user; it is null when no
    // such member exists.
    val other = chat.members.firstOrNull { it.id != store.me.id }
    val thumbId = when (chat.type) {
        ChatType.DIRECT -> other?.avatarThumbId
        ChatType.GROUP -> chat.avatarThumbId
        else -> null
    }
    Avatar(
        name = displayTitle(chat, store.me),
        seed = if (chat.type == ChatType.DIRECT) other?.id ?: chat.id else chat.id,
        size = size,
        image = thumbnailBitmap(store, thumbId),
        label = savedLabel(chat),
    )
}

/** Forces white status-bar icons while in composition, then restores the
 *  previous appearance. */
@Composable
fun WhiteStatusBarIcons() {
    val view = LocalView.current
    DisposableEffect(view) {
        // When the view's context is not an Activity, nothing is changed and disposal does
        // nothing.
        val window = (view.context as? Activity)?.window
        if (window == null) {
            onDispose { }
        } else {
            val controller = WindowCompat.getInsetsController(window, view)
            // The previous appearance is captured here so that disposal restores whatever was set
            // before, rather than a fixed value.
            val previous = controller.isAppearanceLightStatusBars
            controller.isAppearanceLightStatusBars = false
            onDispose { controller.isAppearanceLightStatusBars = previous }
        }
    }
}

/**
 * Only SAVED chats get the star label; every other chat type gets null.
 */
fun savedLabel(chat: ChatDto): String? =
    if (chat.type == ChatType.SAVED) "★" else null
