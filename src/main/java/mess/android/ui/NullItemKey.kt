package mess.android.ui

private object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets a null key, so no item carries its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
