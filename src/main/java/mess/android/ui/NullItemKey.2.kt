package mess.android.ui

/** [LazyListScope.items] default key: yields no key for any item. */
internal object NullItemKey : (Any) -> Nothing? {
  /**
   * A null key makes the lazy list fall back to position-based keys.
   */
  override fun invoke(item: Any): Nothing? = null
}
