package mess.android.ui

/** [LazyListScope.items] `key` lambda: resolves a stable id for the item at a given index. */
internal class ItemKeyAt<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * Maps a position to its item's key; the index must lie within items.
   * Keys must be unique across the list, and index must be valid for items.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
