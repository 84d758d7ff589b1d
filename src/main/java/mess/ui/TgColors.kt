/*
 * Holds one complete colour scheme for the chat UI as a single immutable value, covering the chat
 * background, message bubbles and their metadata, service pills, the chat list, the app bar and
 * file icons.
 */
package mess.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * chatBackground is a Brush rather than a Color so it can carry a gradient; dark records which
 * kind of scheme this is.
 */
data class TgColors(
    val accent: Color,
    val chatBackground: Brush,

    val incomingBubble: Color,
    val outgoingBubble: Color,
    val text: Color,
    val incomingMeta: Color,
    val outgoingMeta: Color,
    val readTicks: Color,

    val link: Color,
    val senderName: Color,

    val servicePill: Color,
    val servicePillText: Color,

    val panel: Color,
    val panelText: Color,
    val secondaryText: Color,
    val divider: Color,
    val unreadBadge: Color,
    val mutedBadge: Color,
    val onlineDot: Color,
    val selectedChat: Color,

    val appBar: Color,
    val appBarText: Color,
    val appBarSubtext: Color,

    val incomingFileIcon: Color,
    val outgoingFileIcon: Color,

    val dark: Boolean,
)
