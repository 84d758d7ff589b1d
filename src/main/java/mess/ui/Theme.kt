/*
 * Defines a fixed day scheme and night scheme and exposes the current one to composables through
 * LocalTg, which falls back to the day scheme when nothing is provided. tgColorsForSystem picks a
 * scheme from the system dark-mode setting. Two palettes and paletteColor map a numeric seed to a
 * stable colour for avatars and sender names.
 */
package mess.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val TgDay = TgColors(
    accent = Color(0xFF3390EC),
    chatBackground = Brush.linearGradient(
        listOf(
            Color(0xFFD5E3B7),
            Color(0xFFB9D4A8),
            Color(0xFFDCDBA0),
            Color(0xFFA7C9A2),
        )
    ),
    incomingBubble = Color(0xFFFFFFFF),
    outgoingBubble = Color(0xFFEFFDDE), // pale green
    text = Color(0xFF000000),
    incomingMeta = Color(0xFFA1AAB3),
    outgoingMeta = Color(0xFF5FAE53),
    readTicks = Color(0xFF4FAE4E),
    link = Color(0xFF168ACD),
    senderName = Color(0xFF3A8CCE),
    servicePill = Color(0x66506A4E),
    servicePillText = Color.White,
    panel = Color.White,
    panelText = Color.Black,
    secondaryText = Color(0xFF8A8A8E),
    divider = Color(0xFFE7E7E7),
    unreadBadge = Color(0xFF3390EC),
    mutedBadge = Color(0xFFB8B8BD),
    onlineDot = Color(0xFF4DCD5E),
    selectedChat = Color(0xFF419FD9),
    appBar = Color(0xFF517DA2),
    appBarText = Color.White,
    appBarSubtext = Color(0xFFD5E5F3),
    incomingFileIcon = Color(0xFF3390EC),
    outgoingFileIcon = Color(0xFF78C67A),
    dark = false,
)

val TgNight = TgColors(
    accent = Color(0xFF5EB5F7),
    chatBackground = Brush.linearGradient(
        listOf(
            Color(0xFF0E1621),
            Color(0xFF17212B),
            Color(0xFF0E1621),
        )
    ),
    incomingBubble = Color(0xFF182533),
    outgoingBubble = Color(0xFF2B5278),
    text = Color(0xFFF5F5F5),
    incomingMeta = Color(0xFF6D7F8F),
    outgoingMeta = Color(0xFF7DA8D3),
    readTicks = Color(0xFF64B3F6),
    link = Color(0xFF71BAFA),
    senderName = Color(0xFF71BAFA),
    servicePill = Color(0x66000000),
    servicePillText = Color.White,
    panel = Color(0xFF17212B),
    panelText = Color(0xFFF5F5F5),
    secondaryText = Color(0xFF7F91A4),
    divider = Color(0xFF0E1621),
    unreadBadge = Color(0xFF4FA3E3),
    mutedBadge = Color(0xFF3E546A),
    onlineDot = Color(0xFF4DCD5E),
    selectedChat = Color(0xFF2B5278),
    appBar = Color(0xFF212D3B),
    appBarText = Color.White,
    appBarSubtext = Color(0xFF7F91A4),
    incomingFileIcon = Color(0xFF4F9CD9),
    outgoingFileIcon = Color(0xFF4F8DC8),
    dark = true,
)

/**
 * A static local makes a change of provided value recompose the whole provided subtree instead of
 * tracking individual reads, which suits a theme that changes rarely.
 */
val LocalTg = staticCompositionLocalOf { TgDay }
/**
 * Both properties would otherwise compile to a JVM getter named getLocalTg and clash, so this
 * alias gets its own JVM name.
 */
@get:JvmName("localTgAlias")
val localTg get() = LocalTg

@Composable
fun tgColorsForSystem(): TgColors = if (isSystemInDarkTheme()) TgNight else TgDay

/** Avatar colour palette. */
val avatarPalette = listOf(
    Color(0xFFE17076), Color(0xFFFAA774), Color(0xFFA695E7), Color(0xFF7BC862),
    Color(0xFF6EC9CB), Color(0xFF65AADD), Color(0xFFEE7AAE),
)

val senderPalette = listOf(
    Color(0xFFDC5B5B), Color(0xFFE09A3B), Color(0xFF8B6FDB), Color(0xFF4FAD45),
    Color(0xFF3DA9AE), Color(0xFF3B8CCF), Color(0xFFD45796),
)

/**
 * Kotlin % keeps the sign of the dividend, so adding size and taking % again maps any seed into
 * the list's index range: with 7 colours, seed -3 gives -3 + 7 = 4 and index 4, and seed 10 gives
 * 3 + 7 = 10 and index 3. An empty palette makes the division throw ArithmeticException.
 */
fun paletteColor(palette: List<Color>, seed: Long): Color =
    palette[((seed % palette.size) + palette.size).toInt() % palette.size]
