package mess.android.ui

/** [LazyListScope.items] `contentType` lambda: resolves the content type for the item at a given index. */
internal class ItemContentTypeAt<T>(
  private val contentType: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * Maps a position to its item's content type; the index must lie within items.
   * Rows with equal content types can reuse each other's compositions.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
