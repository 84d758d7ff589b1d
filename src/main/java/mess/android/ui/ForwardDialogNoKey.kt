package mess.android.ui

/** Returns null for every forward-dialog item. */
internal object ForwardDialogNoKey : (Any?) -> Any? { override fun invoke(p1: Any?): Nothing? = null }
