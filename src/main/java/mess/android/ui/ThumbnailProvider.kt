/*
 * Supplies a composable thumbnail: a file with a preview gets thumbnailBitmap from the store for
 * its thumbnail id, any other gets null.
 */
package mess.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import mess.client.ChatStore
import mess.shared.FileDto
import mess.ui.hasPreview

internal class ThumbnailProvider(private val store: ChatStore) : @Composable (FileDto) -> ImageBitmap? {
    @Composable
    override fun invoke(f: FileDto): ImageBitmap? =
        if (f.hasPreview) thumbnailBitmap(store, f.thumbnailId) else null
}
