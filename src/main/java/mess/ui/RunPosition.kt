package mess.ui

/** Положение пузыря внутри серии сообщений: склеен ли он с соседом сверху и снизу. */
data class RunPosition(val joinedAbove: Boolean, val joinedBelow: Boolean)
