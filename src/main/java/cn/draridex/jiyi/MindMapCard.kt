/*
 * Shows a mind map card with a depth picker, a fullscreen view and a save-to-gallery action, all
 * driven by one MindMapNode root. MindMapCard owns the UI state: the downloading, choosing-depth
 * and fullscreen flags, plus a depth clamped to what the tree supports. The depth itself is not
 * stored here; changes go out through onDepthChange and come back as the depth argument.
 * Fullscreen content is hosted by FullScreenMapWindow in its own dialog window. Saving goes
 * through saveMindMapToGallery on the IO dispatcher, which renders a bitmap and writes it as a PNG
 * through MediaStore.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MindMapCard(root: MindMapNode, depth: Int = 3, onDepthChange: (Int) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    // Keyed on root, so a new tree closes any open depth dialog and fullscreen view.
    var choosingDepth by remember(root) { mutableStateOf(false) }
    var fullscreen by remember(root) { mutableStateOf(false) }
    val maxDepth = remember(root) { availableMindMapDepth(root) }
    // Keeps the requested depth within the tree's limits: with maxDepth 3, a depth of 5 shows 3
    // and a depth of 0 shows 1.
    val displayDepth = depth.coerceIn(1, maxDepth)
    val download: () -> Unit = {
        if (!downloading) {
            downloading = true
            scope.launch {
                // Saves at displayDepth, not the raw depth argument, so the image matches the
                // levels on screen.
                runCatching { withContext(Dispatchers.IO) { saveMindMapToGallery(context, root, displayDepth) } }
                    .onSuccess {
                        TopToast.show(context.getString(R.string.mindmap_download_done))
                    }.onFailure { RecorderFeedback.show(RecorderFailure("mindmap-save", context.getString(R.string.mindmap_download_failed), context.getString(R.string.mindmap_download_failed))) }
                downloading = false
            }
        }
    }
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = recorderSurface)) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(text = stringResource(R.string.mindmap), modifier = Modifier.weight(1f), color = recorderDarkGreen, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    MindMapDepthButton(displayDepth) { choosingDepth = true }
                    MindMapDownloadButton(downloading, download)
                }
            }
            Text(text = stringResource(R.string.aigc_generated_label), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
            MindMapCanvas(
                root = root,
                interactionEnabled = false,
                modifier =
                    Modifier.fillMaxWidth()
                        .height(420.dp)
                        .clickable(onClickLabel = stringResource(R.string.mindmap_open_fullscreen)) { fullscreen = true },
                maxDepth = displayDepth,
            )
        }
    }
    // The fullscreen branch renders its own toast host, depth dialog and failure alert inside the
    // dialog window. Overlays from the activity's window would sit beneath that separate window.
    if (fullscreen) {
        FullScreenMapWindow(onDismissRequest = { fullscreen = false }) {
            DisposableEffect(Unit) { onDispose {} }
            Box(Modifier.fillMaxSize()) {
                Surface(Modifier.fillMaxSize(), color = recorderSurface) {
                    Column(Modifier.fillMaxSize()) {
                        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { fullscreen = false }) {
                                Icon(
                                    painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                                    contentDescription = stringResource(android.R.string.cancel),
                                )
                            }
                            Spacer(Modifier.weight(1f))
                            MindMapDepthButton(displayDepth) { choosingDepth = true }
                            MindMapDownloadButton(downloading, download)
                        }
                        MindMapCanvas(
                            root = root,
                            interactionEnabled = true,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            maxDepth = displayDepth,
                        )
                    }
                }
                TopToastHost()
                if (choosingDepth) {
                    MindMapDepthDialog(
                        displayDepth,
                        maxDepth,
                        { choosingDepth = false },
                        { selected: Int ->
                            onDepthChange(selected)
                            choosingDepth = false
                        },
                    )
                }
                // Picks the first pending failure tagged "mindmap-save", so only save errors
                // raised by this card appear here.
                val failure =
                    RecorderFeedback.failures.collectAsState().value.firstOrNull { it.owner == "mindmap-save" }
                if (failure != null) {
                    // Remembered per failure so the same dismiss lambda serves both the dialog's
                    // dismiss request and its OK button.
                    val dismiss = remember(failure) { { RecorderFeedback.dismiss(failure.owner) } }
                    RecorderAlertDialog(
                        dismiss,
                        { TextButton(onClick = dismiss) { Text(stringResource(R.string.ok)) } },
                        { Text(stringResource(failure.titleRes)) },
                        { Text(failure.detail) },
                        confirmRole = RecorderActionRole.NEUTRAL,
                    )
                }
            }
        }
    } else if (choosingDepth) {
        MindMapDepthDialog(
            displayDepth,
            maxDepth,
            { choosingDepth = false },
            { selected: Int ->
                onDepthChange(selected)
                choosingDepth = false
            },
        )
    }
}

@Composable
private fun FullScreenMapWindow(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val currentDensity = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Links the dialog's ComposeView to this composition, so state and CompositionLocals from the
    // caller reach the fullscreen content.
    val parent = rememberCompositionContext()
    // The effect below restarts only on context, parent or dark. These updated-state holders let
    // it always call the latest content and dismiss callback without recreating the dialog.
    val updatedContent by rememberUpdatedState(content)
    val updatedDismiss by rememberUpdatedState(onDismissRequest)
    val dark = recorderDarkMode
    // Including dark as a key rebuilds the dialog on a theme change, so the background colour and
    // system bar appearance are applied again.
    DisposableEffect(context, parent, dark) {
        val dialog = ComponentDialog(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        val view =
            ComposeView(dialog.context).apply {
                setParentCompositionContext(parent)
                setContent {
                    val renderDensity = LocalDensity.current
                    // Keeps the host's density but takes fontScale from the dialog's own view, and
                    // is rebuilt only when either source changes.
                    val stableDensity =
                        remember(currentDensity, renderDensity) {
                            object : Density by currentDensity {
                                override val fontScale = renderDensity.fontScale
                            }
                        }
                    // Overrides locals inside the dialog: LocalContext becomes the application
                    // context, while the activity stays reachable through LocalActivity.
                    CompositionLocalProvider(
                        LocalActivity provides (context as? Activity),
                        LocalContext provides context.applicationContext,
                        LocalConfiguration provides configuration,
                        LocalDensity provides stableDensity,
                        LocalLayoutDirection provides layoutDirection,
                    ) {
                        updatedContent()
                    }
                }
            }
        dialog.setContentView(view)
        // Any dismissal of the dialog, such as the back key, is reported to the caller, which
        // normally clears its fullscreen flag.
        dialog.setOnDismissListener { updatedDismiss() }
        // Throws if the dialog has no window, since the layout and insets calls below need one.
        val window = checkNotNull(dialog.window)
        window.apply {
            // Lets the content draw behind the system bars instead of being inset by them.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            setBackgroundDrawable(ColorDrawable(if (dark) 0xFF25211D.toInt() else Color.WHITE))
        }
        dialog.show()
        // Stretches the dialog window to fill the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.isAppearanceLightStatusBars = !dark
        insetsController.isAppearanceLightNavigationBars = !dark
        // The bars are hidden, and a swipe brings them back only briefly.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Tears down the dialog and its composition when the caller stops composing this window or
        // a key changes.
        onDispose {
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            view.disposeComposition()
        }
    }
}

@Composable
internal fun MindMapDownloadButton(downloading: Boolean, action: () -> Unit) {
    // The button is disabled while downloading, and the same flag is passed again as the sixth
    // argument.
    RecorderHeaderIconButton(
        R.drawable.ic_download,
        stringResource(R.string.mindmap_download),
        !downloading,
        Modifier,
        false,
        downloading,
        onClick = action,
    )
}

/**
 * Runs blocking rendering, compression and I/O; the caller invokes it on Dispatchers.IO. It
 * returns the content Uri of the new image or rethrows the first failure.
 */
fun saveMindMapToGallery(context: Context, root: MindMapNode, maxDepth: Int = 3): Uri {
    // Rendered before the try, so the finally block can recycle the bitmap on every path.
    val bitmap = renderMindMapBitmap(root, maxDepth, context.getString(R.string.aigc_generated_label))
    // Records the inserted row so the catch block can remove a half-written entry. It stays null
    // if insert itself fails, so nothing is deleted in that case.
    var created: Uri? = null
    return try {
        val resolver = context.contentResolver
        val values =
            ContentValues().apply {
                // A millisecond timestamp in the name gives each save its own file, e.g.
                // Jiyi-MindMap-<millis>.png.
                put(MediaStore.Images.Media.DISPLAY_NAME, "Jiyi-MindMap-${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/JiyiNote")
                // Marks the entry as pending while bytes are written; it is published by setting
                // IS_PENDING back to 0 below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
        created = uri
        // Compresses into memory first, so a compression failure or a failure in labelAiPng throws
        // before anything is written to the new entry.
        val png = ByteArrayOutputStream().use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
            labelAiPng(stream.toByteArray())
        }
        checkNotNull(resolver.openOutputStream(uri)).use { it.write(png) }
        // Requires exactly one row to be updated; any other count throws, and the entry is then
        // deleted in the catch block.
        check(resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null) == 1)
        uri
    } catch (exception: Exception) {
        // The delete is wrapped in runCatching so a cleanup error cannot replace the original
        // exception, which is rethrown for the caller's onFailure.
        created?.let { runCatching { context.contentResolver.delete(it, null, null) } }
        throw exception
    } finally {
        bitmap.recycle()
    }
}
