package mess.android.ui

/** Returns null for every forward-dialog item. */
internal object ForwardDialogNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
