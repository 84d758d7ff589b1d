package mess.client

/** Server-connection state. */
enum class ConnectionState { CONNECTING, ONLINE, OFFLINE }
