/*
 * Shows the newest photos of the device gallery as a row of tiles in the chat attachment drawer;
 * tapping a tile hands its content URI on as a one-item list. The gallery is read only when the app
 * holds a permission to read images, and the row is left out otherwise.
 */
package cn.draridex.jiyi

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ChatGalleryPreview(enabled: Boolean, onSelect: (List<Uri>) -> Unit) {
    val context = LocalContext.current
    val photos = produceState(emptyList<Pair<Uri, Bitmap>>(), context) {
        value = withContext(Dispatchers.IO) { recentGalleryPhotos(context, 12) }
    }.value
    if (photos.isEmpty()) return
    LazyRow(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(photos, key = { it.first.toString() }) { (uri, thumbnail) ->
            Image(
                thumbnail.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = enabled) { onSelect(listOf(uri)) },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The newest images by date added, each with a thumbnail; empty without a read permission or when
 * the query fails.
 */
private fun recentGalleryPhotos(context: Context, limit: Int): List<Pair<Uri, Bitmap>> {
    val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return emptyList()
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    return runCatching {
        context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            null,
            null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { cursor ->
            buildList {
                while (size < limit && cursor.moveToNext()) {
                    val uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
                    runCatching { context.contentResolver.loadThumbnail(uri, Size(216, 216), null) }
                        .getOrNull()?.let { add(uri to it) }
                }
            }
        }.orEmpty()
    }.getOrDefault(emptyList())
}
