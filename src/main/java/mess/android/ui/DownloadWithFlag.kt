/*
 * Wraps the shared download routine as a two-argument callback, so each caller decides per call
 * whether the file opens once saved.
 */
package mess.android.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import mess.android.Session
import mess.shared.FileDto

private class DownloadWithFlag(
    private val downloads: SnapshotStateMap<String, DownloadState>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val session: Session,
) : (FileDto, Boolean) -> Unit {
    override fun invoke(d: FileDto, open: Boolean) {
        // No check of the current download state happens here; every call goes straight to
        // downloadBody.
        downloadBody(downloads, scope, context, session, d, open)
    }
}
