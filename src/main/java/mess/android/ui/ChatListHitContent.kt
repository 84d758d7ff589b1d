/*
 * Renders the message search hit at a lazy-list index as a row, with a click handler built from
 * the hit and the open callback.
 */
package mess.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import mess.client.ChatStore
import mess.shared.ChatDto
import mess.ui.MessageHit

        class ChatListHitContent(
            private val items: List<MessageHit>,
            private val store: ChatStore,
            private val onOpen: (ChatDto) -> Unit,
        ) {
            @Composable
            operator fun invoke(scope: LazyItemScope, index: Int) {
                val hit = items[index]
                // Keyed on onOpen and hit, so the same handler instance survives recomposition
                // until either changes.
                val onOpenHit = remember(onOpen, hit) { ChatListHitClick(onOpen, hit) }
                MessageHitRow(hit, store, onOpenHit)
            }
        }
