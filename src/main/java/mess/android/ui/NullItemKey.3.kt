package mess.android.ui

/**
 * Maps every item to null, whatever its value.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
