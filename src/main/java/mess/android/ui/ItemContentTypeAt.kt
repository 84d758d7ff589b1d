package mess.android.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
