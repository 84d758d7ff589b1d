/*
 * Exposes a content Uri as an upload source. The constructor reads the mime type, display name and
 * size once from the content resolver. `preview` builds a small JPEG thumbnail with original or
 * displayed dimensions for images and videos, and returns null for other types. `read` reopens the
 * descriptor on each call to return an exact byte range. Both suspend functions run on the IO
 * dispatcher.
 */
package mess.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mess.client.Preview
import mess.client.UploadSource

/** An `UploadSource` backed by an Android content Uri.
 * Reads go through the file descriptor in chunks instead of loading the whole
 * file into memory, and previews are downscaled while decoding.  */
class UriUploadSource(private val context: Context, private val uri: Uri) : UploadSource {
    /**
     * When the resolver reports no type, the generic binary type is used, so `preview` returns
     * null for that content.
     */
    override val mime: String = context.contentResolver.getType(uri) ?: "application/octet-stream"
    override val name: String
    override val size: Long

    init {
        // These defaults remain when the query gives no cursor or no row, and -1 marks the size as
        // unknown.
        var n = uri.lastPathSegment ?: "file"
        var s = -1L
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME,
            android.provider.OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                // Column indices 0 and 1 follow the projection order above.
                n = it.getString(0) ?: n
                if (!it.isNull(1)) s = it.getLong(1)
            }
        }
        // Fall back to the descriptor's size when the provider reports none
        if (s < 0) s = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
        // The size ends as 0 when neither the query nor the descriptor supplies one.
        name = n
        size = s
    }

    override suspend fun preview(): Preview? = withContext(Dispatchers.IO) {
        if (mime.startsWith("image/")) {
            var fullW = 0
            var fullH = 0
            val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                fullW = info.size.width
                fullH = info.size.height

                // Downscale during decoding
                val scale = minOf(1.0, 480.0 / maxOf(fullW, fullH))
                decoder.setTargetSize((fullW * scale).toInt().coerceAtLeast(1),
                    (fullH * scale).toInt().coerceAtLeast(1))
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            // The header callback runs before `decodeBitmap` returns, so fullW and fullH hold the
            // original size, not the downscaled one.
            Preview(toJpeg(bitmap), fullW, fullH)
        }
        else if (mime.startsWith("video/")) {
            MediaMetadataRetriever().use { mmr ->
                mmr.setDataSource(context, uri)

                val rotation = mmr.intField(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0L
                val fullW = mmr.intField(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                val fullH = mmr.intField(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                // A rotation of 90 or 270 swaps the axes, so 1920x1080 at 90 is reported as
                // 1080x1920.
                val rotated = rotation == 90L || rotation == 270L

                // Dimensions of displayed thumbnail
                val dispW = if (rotated) fullH else fullW
                val dispH = if (rotated) fullW else fullH

                // This takes the sync frame nearest one second, scaled to fit 480x480. A null
                // frame still yields a Preview with no image bytes.
                val frame = mmr.getScaledFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480)
                val dur = mmr.intField(MediaMetadataRetriever.METADATA_KEY_DURATION)
                Preview(frame?.let { toJpeg(it) }, dispW, dispH, dur)
            }
        } else null
    }

    private fun toJpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }

    private fun MediaMetadataRetriever.intField(key: Int): Long? =
        extractMetadata(key)?.toLongOrNull()

    override suspend fun read(offset: Long, length: Int): ByteArray = withContext(Dispatchers.IO) {
        val bytes = ByteBuffer.allocate(length)
        // `!!` throws if the provider returns no descriptor.
        context.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use {
                it.position(offset)
                // The loop fills the buffer completely, so callers get exactly `length` bytes or
                // an exception.
                while (bytes.hasRemaining()) if (it.read(bytes) < 0) error("File ended early")
            }
            bytes.array()
        }
    }
}
