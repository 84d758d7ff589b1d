package mess.android.ui

/** Default content type of a lazy list item: none. */
object NoKey : (Any) -> Nothing? {
    /**
     * A null type for every item means all items share one content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
