/*
 * Renders one contact row for a lazy list, picking the contact by index, and keeps the shared
 * chosen id list in step with taps on the row or its checkbox, both of which flip the same id.
 */
package mess.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import mess.shared.ContactDto

/** [LazyListScope.items] lambda: one contact row with a toggle checkbox. */
internal class ContactListItem(
  private val items: kotlin.collections.List<ContactDto>,
  private val chosen: MutableList<Long>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is outside items, so the list's item count must match items.size.
    val dto = items[index]
    Row(
      Modifier.fillMaxWidth().clickable {
        // A tap anywhere on the row flips membership, so an absent id 7 is added and a present one
        // removed.
        if (chosen.contains(dto.id)) {
          chosen.remove(dto.id)
        } else {
          chosen.add(dto.id)
        }
      },
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The box shows checked while the id is present, so a tap passes checked = true only when
      // the id is absent.
      Checkbox(
        checked = chosen.contains(dto.id),
        onCheckedChange = { checked ->
          if (checked) {
            chosen.add(dto.id)
          } else {
            chosen.remove(dto.id)
          }
        },
      )
      Text(dto.displayName)
    }
  }
}
