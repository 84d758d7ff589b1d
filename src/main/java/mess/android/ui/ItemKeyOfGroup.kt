/*
 * Maps an index to the key of the item there; indexes past items throw.
 */
package mess.android.ui

private class ItemKeyOfGroup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
