package mess.android.ui

/** contentType по умолчанию. */
object ChatListDefaultContentType : (Any?) -> Any? { override fun invoke(v: Any?): Any? = null }
