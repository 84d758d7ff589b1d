/*
 * List row for one message and its run position, keyed by client message id and dated by creation
 * day.
 */
package mess.android.ui

import mess.client.dayOf
import mess.shared.MessageDto
import mess.ui.RunPosition

internal data class MessageItem(val message: MessageDto, val run: RunPosition) : Row {
    override val key: Any get() = message.clientMsgId
    override val day: java.time.LocalDate get() = message.createdAt.dayOf()
}
