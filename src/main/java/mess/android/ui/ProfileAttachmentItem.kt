/*
 * Draws one attachment entry of a lazy list: invoke looks up the file by index, reads its download
 * state by file id, and passes both to AttachmentCard with download and open callbacks. Reading
 * the snapshot map during composition makes the row recompose when that file's state changes.
 */
package mess.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.android.Session
import mess.client.ChatStore
import mess.shared.FileDto
import mess.ui.localTg

internal class ProfileAttachmentItem(
  private val items: List<FileDto>,
  private val downloads: SnapshotStateMap<String, DownloadState>,
  private val store: ChatStore,
  private val scope: CoroutineScope,
  private val context: Context,
  private val session: Session
) {
  @Composable
  operator fun invoke(lazyScope: LazyItemScope, index: Int) {
    // The index must lie within items, or List.get throws.
    val dto = items[index]
    Box(
      Modifier
        .fillMaxWidth()
        .background(localTg.current.panel)
        .padding(horizontal = 16.dp, vertical = 6.dp),
      contentAlignment = Alignment.TopStart
    ) {
      // This is null when the file has no download entry yet.
      val state = downloads[dto.id]
      // Kept across recompositions and rebuilt only when scope, context or session change;
      // downloads is not a key.
      val onDownload = remember(scope, context, session) {
        DownloadFile(downloads, scope, context, session)
      }
      val onOpen = remember(context) { OpenFile(context) }
      AttachmentCard(
        file = dto,
        state = state,
        store = store,
        outgoing = false,
        onDownload = onDownload,
        onOpenDownloaded = onOpen
      )
    }
  }
}
