package mess.android.ui

/** Лямбда по умолчанию, всегда возвращает null. */
object ChatListDefaultKey : (Any?) -> Any? { override fun invoke(v: Any?): Any? = null }
