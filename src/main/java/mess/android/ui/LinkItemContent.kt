/*
 * Draws each lazy-list row as a LinkItem for the message found at that row's index in items.
 */
package mess.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mess.shared.MessageDto
import mess.ui.LinkItem

internal class LinkItemContent(private val items: List<MessageDto>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val m = items[i]
        LinkItem(m)
    }
}
