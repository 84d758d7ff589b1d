package mess.android.ui

/** [LazyListScope.items] default key: yields no key for any item. */
internal object NullItemKey : (Any) -> Nothing? {
  /**
   * Every item gets a null key, so no item carries its own key.
   * Maps every item to null, whatever its value.
   * A null key makes the lazy list fall back to position-based keys.
   */
  override fun invoke(item: Any): Nothing? = null
}
