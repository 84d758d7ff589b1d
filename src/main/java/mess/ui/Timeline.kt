/*
 * Draws the chat timeline's message rows and the small overlays around them: service labels, the
 * floating date pill and the jump-to-bottom button. runPosition compares each message with its
 * neighbors through sameRun, and MessageRow uses that RunPosition to pick top spacing, bubble
 * shape, sender label and avatar. Message text goes through linkified, which turns URL matches
 * into link annotations before the text is handed to TextWithMeta together with its time and
 * ticks. Media-only messages without a reply skip the bubble, and their meta is overlaid on the
 * media.
 */
package mess.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MessageDto
import mess.shared.MessageKind

/**
 * Consecutive text messages from one sender within this gap, on the same
 * calendar day, form one visual run.
 */
private const val RUN_GAP_MS = 5 * 60 * 1000L

/**
 * Order-independent because of abs. At 10:00:00 and 10:05:00 the gap is exactly RUN_GAP_MS, which
 * is not greater, so they join; at 10:05:01 they split. Messages at 23:58 and 00:01 are only 3
 * minutes apart but fall on different local dates, so they also split.
 */
private fun sameRun(a: MessageDto, b: MessageDto): Boolean {
    if (a.kind != MessageKind.TEXT || b.kind != MessageKind.TEXT) return false
    if (a.senderId != b.senderId) return false
    if (abs(b.createdAt - a.createdAt) > RUN_GAP_MS) return false
    // Dates use the device's current zone, so a run can change if the system zone changes.
    return Instant.ofEpochMilli(a.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() ==
            Instant.ofEpochMilli(b.createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
}

/** Where [messages][index] sits within its run of neighbors. */
internal fun runPosition(messages: List<MessageDto>, index: Int): RunPosition =
    RunPosition(
        joinedAbove = index > 0 && sameRun(messages[index - 1], messages[index]),
        joinedBelow = index < messages.lastIndex && sameRun(messages[index], messages[index + 1]),
    )

private val URL = Regex("""(https?://|www\.)[^\s<>"]+[^\s<>".,;:!?)\]]""")

/** Message text with URLs turned into tappable links drawn in [linkColor]. */
internal fun linkified(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // last is the index just past the previous match, so the plain text between matches is copied
    // unchanged.
    var last = 0
    URL.findAll(text).forEach { match ->
        append(text.substring(last, match.range.first))
        val url = match.value.let { if (it.startsWith("www.")) "https://$it" else it }
        withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = linkColor)))) {
            append(match.value)
        }
        // range.last is inclusive, so add 1. In the example above the match spans 3..11 and last
        // becomes 12.
        last = match.range.last + 1
    }
    // Appends the tail after the last match. With no matches this is the whole text, and empty
    // text gives an empty string.
    append(text.substring(last))
}

/** Centered service-message label in the timeline. */
@Composable
fun ServiceRow(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        ServicePill(text)
    }
}

/** Round "jump to bottom" button with an unread-count badge. */
@Composable
fun ScrollDownButton(unread: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalTg.current
    // The outer Box only anchors the badge to the button; modifier positions both together.
    Box(modifier) {
        Box(
            Modifier.size(44.dp).shadow(3.dp, CircleShape).clip(CircleShape)
                .background(colors.panel).clickable { onClick() },
            contentAlignment = Alignment.Center,
        ) {
            TgIcon(TgIcons.arrowDown, colors.secondaryText, 28.dp)
        }
        // Zero or negative counts show no badge.
        if (unread > 0) {
            // The -10dp offset lifts the badge so it straddles the button's top edge.
            Box(
                Modifier.align(Alignment.TopCenter).offset(y = (-10).dp)
                    .clip(CircleShape).background(colors.unreadBadge)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                // The count is capped in text form, so 1500 shows as "999+".
                Text(
                    if (unread > 999) "999+" else unread.toString(),
                    color = Color.White,
                    style = TextStyle(fontSize = 12.sp),
                )
            }
        }
    }
}

/** Date pill that fades in while [visible] is set and a [label] is present. */
@Composable
fun FloatingDate(label: String?, visible: Boolean, modifier: Modifier = Modifier) {
    // Visible only when both conditions hold; a null label hides the pill even if visible is true.
    AnimatedVisibility(
        visible && label != null,
        modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // AnimatedVisibility keeps composing the content during fadeOut, when label may already be
        // null, so a fallback value is needed.
        ServicePill(label ?: "")
    }
}

/**
 * A single message row: colored bubble that wraps content up to [maxBubbleWidth],
 * right-aligned for own messages, with sender name (groups) and time/✓✓ meta.
 * [senderAvatar] slots a small avatar into the group-chat gutter.
 *
 * Grouping: [run] places the message within a run of same-sender text messages.
 * The sender label is shown only on the run's first message and the avatar only
 * on its last; the text and its meta are laid out together by [TextWithMeta].
 */
@Composable
fun MessageRow(
    message: MessageDto,
    chat: ChatDto,
    meId: Long,
    run: RunPosition,
    time: String,
    ticks: Ticks?,
    senderName: String,
    textStyle: TextStyle,
    maxBubbleWidth: Dp,
    bubbleModifier: Modifier = Modifier,
    senderAvatar: @Composable () -> Unit = {},
    attachments: @Composable () -> Unit = {},
    quote: (@Composable () -> Unit)? = null,
    selection: Boolean? = null, // null = selection off; else whether this row is selected
    highlighted: Boolean = false,
    rowModifier: Modifier = Modifier,
) {
    // Colors come from the LocalTg composition local, so a provider for it must be present above
    // this call.
    val colors = LocalTg.current
    val isMine = message.senderId == meId
    val isGroup = chat.type == ChatType.GROUP
    // A message is the last of its run when nothing joins below it, and only that message gets the
    // avatar and the tail-side bubble shape.
    val isLast = !run.joinedBelow
    // The tint is applied before rowModifier and the padding, so it fills the whole row width
    // including the top gap. Joined messages get 2dp of top gap and run starts get 6dp.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selection == true || highlighted) colors.accent.copy(alpha = 0.18f) else Color.Transparent)
            .then(rowModifier)
            .padding(top = if (run.joinedAbove) 2.dp else 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection checkbox in the side gutter (checked rows share the tint).
        if (selection != null) {
            // The checkbox appears only in selection mode and sits before the weighted row, so
            // bubbles shift right by its width.
            SelectionCheck(selection, Modifier.padding(start = 4.dp, end = 8.dp))
        }
        // Bubble hugs its content up to [maxBubbleWidth]; short messages don't
        // stretch edge to edge. Own messages right-align within the full row.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // The 38dp gutter is reserved on every incoming group message so bubbles in a run line
            // up; the avatar itself is drawn only on the run's last message.
            if (!isMine && isGroup) {
                Box(Modifier.width(38.dp)) { if (isLast) senderAvatar() }
            }
            // Media-only messages without a reply are drawn without a bubble.
            if (message.isMediaOnly() && message.reply == null) {
                // The tailWidth inset goes on the same side where bubbled rows put their tail
                // padding: the end for own messages and the start for others.
                Box(bubbleModifier.padding(start = if (isMine) 0.dp else tailWidth, end = if (isMine) tailWidth else 0.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { attachments() }
                    // Time and ticks float over the media's bottom-end corner.
                    MetaOverlay(
                        {
                            // White meta is used here for both the text and the read ticks,
                            // because it is drawn over media rather than over a bubble color.
                            MessageMeta(
                                time = time,
                                edited = message.editedAt != null,
                                status = ticks,
                                metaColor = Color.White,
                                readTickColor = Color.White,
                            )
                        },
                        Modifier.align(Alignment.BottomEnd),
                    )
                }
            } else {
                // The shape is rebuilt only when ownership or run placement changes. It takes all
                // four flags so run starts, middles and ends get different corners.
                val shape = remember(isMine, isLast, run) {
                    BubbleShape(isMine, isLast, run.joinedAbove, run.joinedBelow)
                }
                // The bubble's background and shadow share one shape. The tail side gets tailWidth
                // of extra padding so content stays 10dp from the visible body.
                Box(
                    bubbleModifier
                        .widthIn(max = maxBubbleWidth)
                        .shadow(elevation = 0.5.dp, shape = shape, clip = false)
                        .background(if (isMine) colors.outgoingBubble else colors.incomingBubble, shape)
                        .padding(
                            start = if (isMine) 10.dp else 10.dp + tailWidth,
                            end = if (isMine) 10.dp + tailWidth else 10.dp,
                            top = 6.dp,
                            bottom = 6.dp,
                        ),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The sender name shows only on other people's messages in groups, and
                        // only at a run start. A null senderId falls back to key 0 for the palette
                        // color.
                        if (!isMine && isGroup && !run.joinedAbove) {
                            Text(
                                senderName,
                                color = paletteColor(senderPalette, message.senderId ?: 0L),
                                style = textStyle.copy(fontSize = textStyle.fontSize * 0.9f, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        // Shown above the quote and the text whenever forwardedFrom is set, in the
                        // link color at 0.85 of the base size.
                        message.forwardedFrom?.let {
                            Text(
                                "Переслано от $it",
                                color = colors.link,
                                style = textStyle.copy(fontSize = textStyle.fontSize * 0.85f),
                            )
                        }
                        // Deleted messages drop their quote.
                        if (!message.deleted) quote?.invoke()
                        // One meta lambda feeds all three branches below. The edited mark is
                        // suppressed for deleted messages.
                        val meta: @Composable () -> Unit = {
                            MessageMeta(
                                time = time,
                                edited = message.editedAt != null && !message.deleted,
                                status = ticks,
                                metaColor = if (isMine) colors.outgoingMeta else colors.incomingMeta,
                                readTickColor = colors.readTicks,
                            )
                        }
                        when {
                            // deleted is checked first, so a deleted message shows only the italic
                            // placeholder; its text and attachments are not drawn.
                            message.deleted -> TextWithMeta(
                                text = {
                                    Text(
                                        "Сообщение удалено",
                                        color = colors.secondaryText,
                                        onTextLayout = it,
                                        style = textStyle.copy(fontStyle = FontStyle.Italic),
                                    )
                                },
                                meta = meta,
                            )
                            // Attachments render above the text. onTextLayout hands the text's
                            // layout result to TextWithMeta through its lambda parameter.
                            message.text.isNotBlank() -> {
                                attachments()
                                TextWithMeta(
                                    text = {
                                        Text(
                                            linkified(message.text, colors.link),
                                            color = colors.text,
                                            onTextLayout = it,
                                            style = textStyle,
                                        )
                                    },
                                    meta = meta,
                                )
                            }
                            else -> {
                                // Blank text: meta sits alone at the end,
                                // under the attachments.
                                attachments()
                                // There is no text layout to pair with, so the meta is simply
                                // end-aligned in its own line of the Column.
                                Box(Modifier.align(Alignment.End)) { meta() }
                            }
                        }
                    }
                }
            }
        }
    }
}
