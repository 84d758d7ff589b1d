/*
 * Row for a whole date, keyed by "day-" plus the date.
 */
package mess.android.ui

internal data class DayRow(override val day: java.time.LocalDate) : Row { override val key: Any get() = "day-$day" }
