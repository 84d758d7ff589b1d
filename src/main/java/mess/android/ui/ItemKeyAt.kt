package mess.android.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's key; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
