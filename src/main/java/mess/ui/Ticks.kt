package mess.ui

/** Outgoing-message delivery state (read-receipt UI). */
enum class Ticks { SENDING, SENT, READ }
