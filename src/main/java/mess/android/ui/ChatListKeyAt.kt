package mess.android.ui

/**
 * Lambda-обёртка для LazyListScope.items(key:).
 */
class ChatListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
