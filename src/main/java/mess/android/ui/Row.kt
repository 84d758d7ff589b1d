package mess.android.ui

import java.time.LocalDate

/** A list row that belongs to [day] and is identified by [key]. */
interface Row {
  val day: LocalDate
  /**
   * Typed Any, so identity rests on the key's equals and hashCode.
   */
  val key: Any
}
