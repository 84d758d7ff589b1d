package mess.android.ui

import java.time.LocalDate

import mess.client.PendingMessage

// A row for a message that has not been sent yet. It is keyed by the message's clientMsgId
// and is always grouped under today's date.
internal data class PendingItem(val pending: PendingMessage) : Row {
    override val key: Any
        get() = pending.clientMsgId
    /**
     * Read from the clock on each access, so it shifts after midnight.
     */
    override val day: LocalDate
        get() = LocalDate.now()
}
