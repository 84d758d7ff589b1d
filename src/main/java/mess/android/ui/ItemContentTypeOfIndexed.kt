/*
 * Gives the content type of the item at an index; bad indexes throw.
 */
package mess.android.ui

private class ItemContentTypeOfIndexed(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
