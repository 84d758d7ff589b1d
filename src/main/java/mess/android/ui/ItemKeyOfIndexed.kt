/*
 * Gives the key for the item at an index; bad indexes throw.
 */
package mess.android.ui

private class ItemKeyOfIndexed(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
