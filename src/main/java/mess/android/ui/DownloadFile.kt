/*
 * Binds the download state map, scope, context and session once, so callers start a download with
 * just a file and an open flag.
 */
package mess.android.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import mess.android.Session
import mess.shared.FileDto

class DownloadFile(
    private val downloads: SnapshotStateMap<String, DownloadState>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val session: Session,
) : (FileDto, Boolean) -> Unit {
    /**
     * Forwards the stored values and both arguments to download unchanged.
     */
    override operator fun invoke(file: FileDto, open: Boolean) = download(
        downloads,
        scope,
        context,
        session,
        file,
        open,
    )
}
