/*
 * A download is running with progress, done with a Uri, or failed with a reason.
 */
package mess.android.ui

import android.net.Uri

sealed interface DownloadState {
    data class Running(val progress: Float) : DownloadState
    data class Done(val uri: Uri) : DownloadState
    data class Failed(val reason: String) : DownloadState
}
