package mess.android.ui

/** contentType по индексу элемента списка. */
class ChatListTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
