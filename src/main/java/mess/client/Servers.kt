package mess.client

/**
 * Default server picker, plus a small registry of retired base URLs and the server each one now
 * refers to.
 */
object Servers {
    /** Default/current server for a fresh login. */
    const val DEFAULT = "https://app.server.example"

    /** Old base URL -> the server it always meant. Keys are [clean] form (trimmed, no trailing `/`). */
    private val moved = mapOf(
        "https://legacy.server.example" to DEFAULT,
    )

    /** Which server [url] now refers to. Identity unless it is a retired alias. */
    fun current(url: String): String = moved[url.clean()] ?: url

    /**
     * Surrounding spaces or trailing slashes still match a key, but current returns an unmatched
     * URL unchanged, untrimmed.
     */
    private fun String.clean() = trim().trimEnd('/')
}
