/*
 * Draws a 48dp rounded tile that previews an attachment. Image attachments show a cropped
 * thumbnail. Any other kind, or an image with no thumbnail, shows the kind's icon instead. The
 * thumbnail is read synchronously from the thumbnail cache, and it is loaded in a coroutine only
 * when the cache has none. fileType sorts an attachment into an AttachmentFileType, and that type
 * picks both the preview path and the icon and tint.
 */
package cn.draridex.jiyi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext

@OptIn(ExperimentalCoroutinesApi::class)
private val thumbnailDispatcher = Dispatchers.IO.limitedParallelism(2)

@Composable
internal fun AttachmentPoolPreview(
    file: ChatAttachment,
    hash: String,
    kind: AttachmentFileType,
    thumbnails: AttachmentPoolThumbnails
) {
    val containerSize = 48.dp
    val density = LocalDensity.current
    // The thumbnail is requested at the tile's real pixel size, so at density 3.0 the 48dp tile
    // asks for 144 px.
    val targetSizePx = with(density) { containerSize.roundToPx() }
    // The same colour is used for the icon at full strength and as the tile background at 14%
    // alpha.
    val tint = if (recorderDarkMode) kind.dark else kind.light
    Surface(
        modifier = Modifier.size(containerSize),
        shape = RoundedCornerShape(10.dp),
        color = tint.copy(alpha = 0.14f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            val bitmap: Bitmap? = if (kind == AttachmentFileType.IMAGE) {
                // Restarting on these keys drops the previous bitmap and load when the path, hash,
                // size or thumbnail store changes.
                key(file.path, hash, targetSizePx, thumbnails) {
                    // A cached bitmap becomes the initial state, so it shows on the first frame
                    // without showing the icon first.
                    val cached = thumbnails.cached(file.path, hash, targetSizePx)
                    // Only load from disk when there is no cached thumbnail yet
                    produceState(initialValue = cached) {
                        if (value == null) {
                            value = thumbnails.load(file.path, hash, targetSizePx)
                        }
                    }.value
                }
            } else {
                // Non-image kinds never query the thumbnail store.
                null
            }
            // The icon shows while a load is pending, and it stays if the load gives back null.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    painter = painterResource(kind.icon),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = tint
                )
            }
        }
    }
}

/**
 * A type of "image" always wins. Otherwise the lowercased extension is matched against fixed
 * lists.
 */
internal fun ChatAttachment.fileType(): AttachmentFileType {
    if (type == "image") return AttachmentFileType.IMAGE
    // The path's extension comes first. If it is blank, the text after the name's last dot is
    // used, or an empty string when the name has no dot. For example, a path with no extension and
    // the name "Report.DOCX" gives "docx", which maps to WORD.
    val extension = File(path).extension.ifBlank { name.substringAfterLast('.', "") }
        .lowercase()
    // Image extensions map to IMAGE even when type is not "image". An empty or unknown extension
    // falls to OTHER.
    return when (extension) {
        "pdf" -> AttachmentFileType.PDF
        "doc", "docx", "docm", "dot", "dotx", "rtf", "odt" -> AttachmentFileType.WORD
        "xls", "xlsx", "xlsm", "xlsb", "csv", "tsv", "ods" -> AttachmentFileType.SPREADSHEET
        "ppt", "pptx", "pptm", "pps", "ppsx", "odp" -> AttachmentFileType.PRESENTATION
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif" ->
            AttachmentFileType.IMAGE
        else -> AttachmentFileType.OTHER
    }
}

/**
 * Thumbnails of pool images, decoded on thumbnailDispatcher at the requested pixel size and kept in
 * memory by path, content hash and size, so a changed file gets a new thumbnail. A file that cannot
 * be decoded gives null.
 */
internal class AttachmentPoolThumbnails {
    private val cache = LruCache<String, Bitmap>(48)

    fun cached(path: String, hash: String, sizePx: Int): Bitmap? = cache.get("$path:$hash:$sizePx")

    suspend fun load(path: String, hash: String, sizePx: Int): Bitmap? = withContext(thumbnailDispatcher) {
        cached(path, hash, sizePx) ?: runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            // The largest power of two that keeps both sides at or above the requested size.
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= sizePx && bounds.outHeight / (sample * 2) >= sizePx) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()?.also { cache.put("$path:$hash:$sizePx", it) }
    }
}
