package mess.android.ui

import android.content.Context
import android.net.Uri
import mess.android.openFile
import mess.shared.FileDto

class OpenFile(
    private val context: Context,
) : (Uri, FileDto) -> Unit {
    /**
     * Only the MIME type of the FileDto reaches openFile.
     */
    override operator fun invoke(p1: Uri, p2: FileDto) = openFile(
        context,
        p1,
        p2.mime,
    )
}
