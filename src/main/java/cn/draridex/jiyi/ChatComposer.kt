/*
 * Draws the chat input bar: a rounded text field with camera, send and drawer buttons, and an
 * attachment drawer below it with camera, album, file and gallery choices. Picked media goes back
 * through onSelectFiles as URIs, and pooled files go through onPoolFile. The drawer's open flag
 * lives in the shared ChatAttachmentDrawerState, which also gets the bar's bounds in root
 * coordinates. When the text field takes focus while the drawer is open, keyboardHandoff and
 * drawerHeight make a spacer shrink as the keyboard slides in. A camera capture writes to a temp
 * file in the cache through FileProvider, and its URI is kept across recreation until the result
 * returns.
 */
package cn.draridex.jiyi

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.roundToInt

/**
 * Stateless about its text: the caller owns value and applies onValueChange. Passing in
 * drawerState lets the caller read expanded and bounds, while the default keeps the state local to
 * this composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatInputBar(
    hasAttachments: Boolean,
    onSelectFiles: (List<Uri>) -> Unit,
    value: String,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onPoolFile: (ChatAttachment) -> Unit = {},
    drawerState: ChatAttachmentDrawerState = remember { ChatAttachmentDrawerState() },
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // True only from the moment the field gains focus with the drawer open until the keyboard
    // reaches its target height, and while it is true the Spacer branch stands in for the closed
    // drawer.
    var keyboardHandoff by remember { mutableStateOf(false) }
    // Pixel height of the drawer from its last measurement, used as the spacer's height before the
    // keyboard starts moving.
    var drawerHeight by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    val imeTargetInsets = WindowInsets.imeAnimationTarget
    val imeBottom = imeInsets.getBottom(density)
    val imeTargetBottom = imeTargetInsets.getBottom(density)
    // Ends the handoff once the keyboard is fully shown: with a target of 900 px and a current
    // height of 900 px, the flag turns false. A target of 0 means the keyboard is hiding, and the
    // flag is then left alone.
    LaunchedEffect(imeBottom, imeTargetBottom) {
        if (keyboardHandoff &&
            imeTargetBottom > 0 &&
            imeBottom >= imeTargetBottom) {
            keyboardHandoff = false
        }
    }
    // Saveable so the pending capture URI survives an activity recreation while the camera app is
    // in front.
    var photoUri by rememberSaveable { mutableStateOf<String?>(null) }
    // The URI is cleared whether or not a picture was taken, so a cancelled capture never reaches
    // onSelectFiles.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) {
            photoUri?.let { onSelectFiles(listOf(Uri.parse(it))) }
        }
        photoUri = null
    }
    // The picker returns an empty list when the user cancels, which is ignored.
    val album = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) onSelectFiles(uris)
    }
    // runCatching wraps directory creation, temp-file creation, URI lookup and launch, so any
    // exception among them shows a toast instead of crashing.
    val takePhoto: () -> Unit = {
        drawerState.expanded = false
        keyboardHandoff = false
        runCatching {
            val directory = File(context.cacheDir, "imports").apply { mkdirs() }
            val file = File.createTempFile("chat-camera-", ".jpg", directory)
            // The authority has to match the FileProvider declared for the app, here the package
            // name plus ".files", or getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            photoUri = uri.toString()
            camera.launch(uri)
        }.onFailure {
            TopToast.show(context.getString(R.string.chat_camera_unavailable))
        }
    }
    // Whitespace-only text such as "  " counts as input, so the send button replaces camera and
    // drawer. canSend stays false, so the button is disabled and drawn muted.
    val hasInput = value.isNotEmpty() || hasAttachments
    val canSend = (value.isNotBlank() || hasAttachments) && !busy
    // Closes the drawer, drops any handoff, force-clears focus and hides the keyboard before
    // handing off to onSend. Both the keyboard Send action and the send button call this.
    val send = {
        if (canSend) {
            drawerState.expanded = false
            keyboardHandoff = false
            focusManager.clearFocus(true)
            keyboardController?.hide()
            onSend()
        }
    }
    // Closes the drawer as soon as text or attachments appear, because the drawer toggle is hidden
    // in that state.
    LaunchedEffect(hasInput) {
        if (hasInput) drawerState.expanded = false
    }
    // While the drawer is open, back closes it instead of going on to the next handler.
    BackHandler(enabled = drawerState.expanded) {
        drawerState.expanded = false
    }
    // The bounds are read before the padding is applied, so drawerState.bounds includes the 12 dp
    // and 8 dp margins and the drawer when it is open.
    Column(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { drawerState.bounds = it.boundsInRoot() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = recorderSurface,
            modifier = Modifier.chatSurfaceShadow(RoundedCornerShape(24.dp)),
        ) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The camera shortcut shows only with no input, and the send button takes its
                // place at the other end otherwise.
                if (!hasInput) RecorderIconButton(takePhoto, enabled = !busy) {
                    Icon(
                        painter = painterResource(R.drawable.ic_chat_camera),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = recorderInk,
                    )
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = recorderInk),
                    cursorBrush = SolidColor(recorderGreen),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    minLines = 1,
                    maxLines = 4,
                    modifier = Modifier.weight(1f).padding(start = if (hasInput) 12.dp else 0.dp, top = 14.dp, bottom = 14.dp)
                        .onFocusChanged { focus ->
                            if (focus.isFocused) {
                                // A handoff starts only if the drawer was open, so the spacer has
                                // a height to shrink from. Focusing the field always closes the
                                // drawer.
                                if (drawerState.expanded) keyboardHandoff = true
                                drawerState.expanded = false
                            }
                        },
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The hint shows only when the text is exactly empty and sits under
                            // the inner field in the same Box.
                            if (value.isEmpty()) Text(stringResource(R.string.chat_draft), color = recorderMuted, style = MaterialTheme.typography.bodyLarge)
                            inner()
                        }
                    },
                )
                if (hasInput) {
                    RecorderIconButton(send, enabled = canSend) {
                        // The send icon is turned 45 degrees counter-clockwise and is muted
                        // whenever sending is blocked.
                        Icon(painterResource(R.drawable.ic_recorder_send), null, Modifier.rotate(-45f).size(24.dp), tint = if (canSend) recorderInk else recorderMuted)
                    }
                }
                if (!hasInput) {
                    RecorderIconButton({
                        // Opening force-clears focus and hides the keyboard so the keyboard and
                        // drawer never take space at once. Closing leaves focus as it is.
                        if (drawerState.expanded) {
                            drawerState.expanded = false
                        } else {
                            focusManager.clearFocus(force = true)
                            keyboardController?.hide()
                            drawerState.expanded = true
                        }
                    }, enabled = !busy) {
                        val drawerTint = recorderInk
                        // Draws a plus while expanded and three horizontal bars otherwise, with
                        // 4.3 dp round-capped strokes scaled to the 24 dp box.
                        Canvas(Modifier.size(24.dp)) {
                            val width = 4.3.dp.toPx()
                            if (drawerState.expanded) {
                                drawLine(drawerTint, Offset(size.width * .28f, size.height * .5f), Offset(size.width * .72f, size.height * .5f), width, StrokeCap.Round)
                                drawLine(drawerTint, Offset(size.width * .5f, size.height * .28f), Offset(size.width * .5f, size.height * .72f), width, StrokeCap.Round)
                            } else {
                                drawLine(drawerTint, Offset(size.width * .30f, size.height * .5f), Offset(size.width * .70f, size.height * .5f), width, StrokeCap.Round)
                                drawLine(drawerTint, Offset(size.width * .30f, size.height * .36f), Offset(size.width * .70f, size.height * .36f), width, StrokeCap.Round)
                                drawLine(drawerTint, Offset(size.width * .30f, size.height * .64f), Offset(size.width * .70f, size.height * .64f), width, StrokeCap.Round)
                            }
                        }
                    }
                }
            }
        }
        if (drawerState.expanded) {
            // The drawer reports its height on every size change, which the keyboard handoff
            // spacer starts from.
            Column(Modifier.onSizeChanged { drawerHeight = it.height }) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Runs the same takePhoto as the bar's shortcut, which closes the drawer
                    // itself.
                    ChatTool(
                        stringResource(R.string.chat_camera),
                        R.drawable.ic_chat_camera,
                        !busy,
                        Modifier.weight(1f),
                        takePhoto,
                    )
                    ChatTool(
                        stringResource(R.string.chat_album),
                        R.drawable.ic_chat_album,
                        !busy,
                        Modifier.weight(1f),
                        {
                            drawerState.expanded = false
                            // The drawer is closed before the image-only multi-picker opens, and
                            // results arrive in the album callback.
                            album.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    )
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = recorderSurface,
                        modifier = Modifier.weight(1f),
                    ) {
                        Column(
                            Modifier.height(88.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Both callbacks close the drawer before forwarding, one passing
                            // picked URIs and one passing a pooled attachment.
                            ChatAttachButton(
                                !busy,
                                { uris ->
                                    drawerState.expanded = false
                                    onSelectFiles(uris)
                                },
                                { attachment ->
                                    drawerState.expanded = false
                                    onPoolFile(attachment)
                                },
                            )
                            Text(
                                stringResource(R.string.chat_file),
                                color = recorderMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Picks from the inline gallery close the drawer and forward the URIs like the
                // other pickers.
                ChatGalleryPreview(!busy) {
                    drawerState.expanded = false
                    onSelectFiles(it)
                }
            }
        } else if (keyboardHandoff) {
            // Shrinks the drawer's former space as the keyboard slides in
            Spacer(
                Modifier.layout { measurable, constraints ->
                    val targetHeight = imeTargetInsets.getBottom(this)
                    // Progress is how far the keyboard has risen toward its target. With a target
                    // of 800 px and a current height of 400 px, progress is 0.5, so a 600 px
                    // drawer leaves a 300 px spacer. A target of 0 keeps the full height.
                    val progress = if (targetHeight > 0) {
                        (imeInsets.getBottom(this).toFloat() / targetHeight).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // Rounded and clamped to the parent's maximum, so the height is never negative
                    // and never larger than the space offered.
                    val height = (drawerHeight * (1f - progress))
                        .roundToInt()
                        .coerceIn(0, constraints.maxHeight)
                    // Min and max are both pinned to the computed height so the spacer takes
                    // exactly that size on every frame.
                    val placeable = measurable.measure(
                        constraints.copy(minHeight = height, maxHeight = height)
                    )
                    layout(placeable.width, height) {
                        placeable.placeRelative(0, 0)
                    }
                }
            )
        }
    }
}

/**
 * A tappable 88 dp tile with an icon over a muted label, the same layout as the file tile built
 * inline above. The label doubles as the icon's content description, and when enabled is false the
 * tile ignores taps.
 */
@Composable
private fun ChatTool(label: String, icon: Int, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        color = recorderSurface,
        modifier = modifier,
    ) {
        Column(
            Modifier.height(88.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(painterResource(icon), label, Modifier.size(28.dp), tint = recorderInk)
            Spacer(Modifier.height(9.dp))
            Text(label, color = recorderMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
