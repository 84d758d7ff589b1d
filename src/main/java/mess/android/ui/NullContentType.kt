/*
 * Content-type function that returns null for every item it receives.
 */
package mess.android.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
