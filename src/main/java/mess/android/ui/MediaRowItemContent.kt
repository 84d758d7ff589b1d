/*
 * Draws one row of a media grid from the files at that index, passing MediaGridRow a thumbnail
 * source from the chat store and a tap handler.
 */
package mess.android.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import mess.android.Session
import mess.client.ChatStore
import mess.shared.FileDto
import mess.ui.MediaGridRow

internal class MediaRowItemContent(
    private val items: List<List<FileDto>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val session: Session,
    private val store: ChatStore,
    private val downloads: SnapshotStateMap<String, DownloadState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val rowFiles = items[i]
        // Built anew on each recomposition; it holds only the store.
        val provider = ThumbnailProvider(store)
        val thumbnail: @Composable (FileDto) -> ImageBitmap? = { provider(it) }
        // Keyed on context, scope and session only, so a later downloads map is not picked up
        // until one of those keys changes.
        val onClick: (FileDto) -> Unit = remember(context, scope, session) {
            DownloadOnClick(downloads, context, scope, session)
        }
        // The files in a row are laid out in three columns.
        MediaGridRow(files = rowFiles, columns = 3, thumbnail = thumbnail, onOpen = onClick)
    }
}
