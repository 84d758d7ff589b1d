/*
 * Builds the Compose pieces of a profile screen: a header, info and action rows, gaps between
 * groups, a tab strip, grid rows of media tiles, link rows, member rows, an empty-tab placeholder
 * and a round avatar. None of them hold state. All but BigAvatar read their colors from
 * localTg.current, and all take their data and callbacks as parameters, so the caller decides what
 * is selected, which thumbnail bitmap to show and what a tap does. Slot lambdas such as avatar,
 * thumbnail and trailing let the caller supply content that these rows only position. Only
 * LinkItem uses the URL pattern at the end, to pick the link out of message text.
 */
package mess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import mess.client.durationText
import mess.client.isExpired
import mess.client.shortWhen
import mess.shared.FileDto
import mess.shared.MemberRole
import mess.shared.MessageDto

//  Компоненты экрана профиля.
// ----- Общий каркас шапки профиля -----

@Composable
internal fun ProfileHeader(
    title: String,
    subtitle: String,
    subtitleAccent: Boolean,
    onAppBar: Boolean,
    avatar: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    val tg = localTg.current
    // onAppBar switches between two layouts: a left-aligned row on the app bar background with the
    // avatar beside the text, or a centered column on the panel background with the avatar above
    // the text.
    if (onAppBar) {
        Row(
            modifier
                .fillMaxWidth()
                .background(tg.appBar)
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            avatar()
            Column(Modifier.padding(start = 18.dp)) {
                // On the app bar the title may wrap to two lines and is then cut with an ellipsis;
                // the centered variant sets no line limit.
                Text(
                    title, color = tg.appBarText,
                    style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium),
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                // An empty subtitle is skipped entirely rather than drawn as a blank line, so the
                // header gets shorter.
                if (subtitle.isNotEmpty()) {
                    Text(
                        subtitle,
                        color = if (subtitleAccent) Color(0xFFB7DBFF) else tg.appBarSubtext,
                        style = TextStyle(fontSize = 14.sp)
                    )
                }
            }
        }
    } else {
        Column(
            modifier
                .fillMaxWidth()
                .background(tg.panel)
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            avatar()
            Text(
                title, modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                color = tg.panelText,
                style = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center
            )
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle, color = if (subtitleAccent) tg.accent else tg.secondaryText,
                    style = TextStyle(fontSize = 14.sp)
                )
            }
        }
    }
}

// ----- Информационная строка «значение + подпись» с иконкой -----

@Composable
internal fun InfoItem(value: String, label: String, icon: ImageVector? = null, onClick: (() -> Unit)? = null) {
    val tg = localTg.current
    val base = Modifier.fillMaxWidth().background(tg.panel)
    // The click modifier comes before padding, so the whole padded row reacts to taps, not just
    // the text; with onClick null the row is not clickable at all.
    Row(
        (if (onClick != null) base.clickable(onClick = onClick) else base)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon the text column starts right at the row padding, so rows with and
        // without icons do not line up.
        if (icon != null) TgIcon(icon, tg.secondaryText, 24.dp, Modifier.padding(end = 24.dp))
        Column(Modifier) {
            Text(value, color = tg.panelText, style = TextStyle(fontSize = 16.sp))
            Text(label, color = tg.secondaryText, style = TextStyle(fontSize = 13.sp))
        }
    }
}

// ----- Действие-строка -----

@Composable
internal fun ActionItem(icon: ImageVector, label: String, color: Color? = null, onClick: () -> Unit) {
    val tg = localTg.current
    // A null color falls back to the accent, and that one resolved color tints both the icon and
    // the label.
    val c = color ?: tg.accent
    Row(
        Modifier
            .fillMaxWidth()
            .background(tg.panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TgIcon(icon, c, 24.dp)
        Text(label, color = c, style = TextStyle(fontSize = 16.sp), modifier = Modifier.padding(start = 24.dp))
    }
}

// ----- Разделитель-зазор между группами карточек -----

@Composable
internal fun ProfileGap() {
    val tg = localTg.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(if (tg.dark) Color(0xFF0E1621) else Color(0xFFF0F0F0))
    )
}

// ----- Общие контролы вкладок медиа/файлов/ссылок/участников -----

//  Плоский список вкладок; активная подчёркнута акцентом.
@Composable
internal fun ProfileTabs(tabs: List<ProfileTab>, selected: ProfileTab, onSelect: (ProfileTab) -> Unit) {
    val tg = localTg.current
    Row(
        Modifier.fillMaxWidth().background(tg.panel),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each tab gets weight 1, so n tabs split the width evenly; four tabs get a quarter each
        // whatever their label length.
        tabs.forEach { t ->
            val active = t == selected
            Column(
                Modifier.weight(1f).clickable { onSelect(t) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    t.label,
                    color = if (active) tg.accent else tg.secondaryText,
                    style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(vertical = 12.dp)
                )
                // The underline box is drawn for every tab and is only made transparent when
                // inactive, so switching tabs does not change the strip's height.
                Box(
                    Modifier
                        .fillMaxWidth(0.6f)
                        .height(3.dp)
                        .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                        .background(if (active) tg.accent else Color.Transparent)
                )
            }
        }
    }
}

//  Ряд квадратных плиток: [columns] ячеек, недостающие файлы дают пустые ячейки.
@Composable
internal fun MediaGridRow(
    files: List<FileDto>,
    columns: Int,
    thumbnail: @Composable (FileDto) -> ImageBitmap?,
    onOpen: (FileDto) -> Unit
) {
    val tg = localTg.current
    Row(Modifier.fillMaxWidth().padding(bottom = 2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // The loop runs over columns, not over files: with columns 3 and two files the third cell
        // stays an empty square, and files past index columns-1 are never shown.
        for (i in 0 until columns) {
            val file = files.getOrNull(i)
            // Equal weight plus aspect ratio 1 makes every cell a square of the same width, which
            // keeps a partial last row aligned with full ones.
            Box(Modifier.weight(1f).aspectRatio(1f)) {
                if (file != null) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(if (tg.dark) Color(0xFF242F3D) else Color(0xFFDDE6D3))
                            .clickable { onOpen(file) }
                    ) {
                        // thumbnail is called during composition for each file; a null result
                        // leaves only the placeholder background, and the tile stays clickable.
                        val thumb = thumbnail(file)
                        if (thumb != null) {
                            Image(
                                thumb, file.name, Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // The expiry check comes first, so an expired video shows the overlay and
                        // no duration label.
                        if (isExpired(file)) {
                            // Истёкший файл: затемнение и песочные часы, без подписи длительности.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(Color(0x99000000)),
                                contentAlignment = Alignment.Center
                            ) {
                                TgIcon(TgIcons.hourglass, Color.White, 22.dp)
                            }
                        } else if (file.isVideo()) {
                            // A video whose durationMs is null is labeled with the fixed word
                            // instead of a time.
                            val label = file.durationMs?.let { durationText(it) } ?: "Видео"
                            Text(
                                label, color = Color.White, style = TextStyle(fontSize = 11.sp),
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(4.dp)
                                    .background(Color(0x88000000), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

//  Строка ссылки: первый URL из текста сообщения, открывается по тапу.
//  Без ссылки в тексте ничего не рисуется.
@Composable
internal fun LinkItem(message: MessageDto) {
    val tg = localTg.current
    val uriHandler = LocalUriHandler.current
    // Only the first match in the text is used; with no match the function returns before emitting
    // anything, so the row takes no space.
    val match = URL.find(message.text)?.value ?: return
    val href = if (match.startsWith("www.")) "https://$match" else match
    val host = href.substringAfter("://").substringBefore('/').removePrefix("www.")
    Row(
        Modifier
            .fillMaxWidth()
            .background(tg.panel)
            .clickable { runCatching { uriHandler.openUri(href) } }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(paletteColor(avatarPalette, host.hashCode().toLong())),
            contentAlignment = Alignment.Center
        ) {
            Text(
                host.firstOrNull()?.toString()?.uppercase() ?: "?",
                color = Color.White, style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium)
            )
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                host, color = tg.panelText,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                message.text, color = tg.secondaryText, style = TextStyle(fontSize = 14.sp), maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                match, color = tg.link, style = TextStyle(fontSize = 14.sp), maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The time sits at the top right, outside the weighted column, so long text never pushes
        // it off the row.
        Text(shortWhen(message.createdAt), color = tg.secondaryText, style = TextStyle(fontSize = 12.sp))
    }
}

//  Строка участника: аватар с точкой онлайна, имя, статус, роль и
//  необязательный [trailing]-элемент справа.
@Composable
internal fun MemberItem(
    name: String,
    status: String,
    online: Boolean,
    role: MemberRole,
    avatar: @Composable () -> Unit,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {}
) {
    val tg = localTg.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(tg.panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 46 dp box lets the online dot sit over the avatar's bottom-end corner instead
        // of taking its own space.
        Box(Modifier.size(46.dp)) {
            avatar()
            if (online) OnlineDot(13.dp, Modifier.align(Alignment.BottomEnd))
        }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                name, color = tg.panelText, style = TextStyle(fontSize = 16.sp), maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                status,
                color = if (online) tg.accent else tg.secondaryText,
                style = TextStyle(fontSize = 14.sp)
            )
        }
        // Owners and admins get a role label; plain members get nothing, so trailing follows the
        // text column directly.
        when (role) {
            MemberRole.OWNER -> Text("владелец", color = tg.secondaryText, style = TextStyle(fontSize = 13.sp))
            MemberRole.ADMIN -> Text("админ", color = tg.secondaryText, style = TextStyle(fontSize = 13.sp))
            MemberRole.MEMBER -> Unit
        }
        // trailing is drawn last, after the role label, and defaults to empty content.
        trailing()
    }
}

@Composable
internal fun EmptyTab(tab: ProfileTab) {
    val tg = localTg.current
    // This when is an expression without else, so a new ProfileTab value will not compile until it
    // gets a text here.
    val text = when (tab) {
        ProfileTab.MEDIA -> "Здесь пока нет фото и видео"
        ProfileTab.FILES -> "Здесь пока нет файлов"
        ProfileTab.LINKS -> "Здесь пока нет ссылок"
        // The members tab maps to an empty string, yet the padded panel box is still drawn,
        // leaving a blank block.
        ProfileTab.MEMBERS -> ""
    }
    Text(
        text,
        color = tg.secondaryText,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .background(tg.panel)
            .padding(32.dp)
    )
}

@Composable
internal fun BigAvatar(
    name: String,
    seed: Long,
    image: ImageBitmap?,
    size: Dp,
    label: String? = null,
    onClick: (() -> Unit)? = null
) {
    val base = Modifier.size(size).clip(CircleShape)
    // Обрезка по кругу стоит до clickable, поэтому тап-цель — ровно круг.
    Box(if (onClick != null) base.clickable(onClick = onClick) else base) {
        // The same size goes to the clipping box and to Avatar, so the drawn avatar matches the
        // tap circle.
        Avatar(name, seed, size, image, label)
    }
}

// Ссылка в тексте: с http(s):// или www., без завершающей пунктуации.
private val URL = Regex("(https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]]")
