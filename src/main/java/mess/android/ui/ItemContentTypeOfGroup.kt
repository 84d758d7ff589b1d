/*
 * Maps an index to contentType of the item there; indexes past items throw.
 */
package mess.android.ui

private class ItemContentTypeOfGroup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
