/*
 * Suspends while the list animates back to its first item.
 */
package mess.android.ui

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
