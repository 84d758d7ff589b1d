/*
 * Opens a file by passing the context, its uri and the file's mime type to openFile.
 */
package mess.android.ui

import android.content.Context
import android.net.Uri
import mess.android.openFile
import mess.shared.FileDto

class OpenFile(
    private val context: Context,
) : (Uri, FileDto) -> Unit {
    override operator fun invoke(uri: Uri, file: FileDto) = openFile(
        context,
        uri,
        file.mime,
    )
}
