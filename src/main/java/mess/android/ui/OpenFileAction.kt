/*
 * Adapts openFile into a (Uri, FileDto) callback, taking the MIME type from the file record.
 */
package mess.android.ui

import android.content.Context
import android.net.Uri
import mess.android.openFile
import mess.shared.FileDto

private class OpenFileAction(private val context: Context) : (Uri, FileDto) -> Unit {
    override fun invoke(uri: Uri, f: FileDto) {
        openFile(context, uri, f.mime)
    }
}
