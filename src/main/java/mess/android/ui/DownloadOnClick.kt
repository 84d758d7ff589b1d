package mess.android.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import mess.android.Session
import mess.android.openFile
import mess.shared.FileDto

internal class DownloadOnClick(
    private val downloads: SnapshotStateMap<String, DownloadState>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val session: Session,
) : (FileDto) -> Unit {
    override fun invoke(d: FileDto) {
        // A finished download opens its saved file and a running one ignores the tap, so repeated
        // taps never start a second download. Any other state starts one with open set.
        when (val state = downloads[d.id]) {
            is DownloadState.Done -> openFile(context, state.uri, d.mime)
            is DownloadState.Running -> Unit
            else -> downloadBody(downloads, scope, context, session, d, true)
        }
    }
}
