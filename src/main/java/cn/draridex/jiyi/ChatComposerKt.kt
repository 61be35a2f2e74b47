/*
 * Builds the chat composer: a rounded input row with a multiline text field between two icon
 * buttons, and an attachment drawer that can open below it. The left and right buttons swap roles
 * depending on whether there is text or an attachment: with neither, the left opens the camera and
 * the right toggles the drawer; otherwise the left toggles the drawer and the right sends. Files
 * from the camera, photo picker, document picker and gallery preview all reach the caller through
 * onSelectFiles. The shared drawerState's expanded flag drives the drawer, the back handler and
 * the toggle icons. When the text field takes focus while the drawer is open, a spacer holds the
 * drawer's height and shrinks as the keyboard inset grows.
 */
package cn.draridex.jiyi

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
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
 * Vertical padding above and below the whole composer column.
 */
internal val ChatComposerVerticalPadding = 8.dp

/**
 * The soft shadow under the chat's floating surfaces: the composer and the round toolbar buttons.
 */
internal fun Modifier.chatSurfaceShadow(shape: Shape): Modifier =
    shadow(6.dp, shape, ambientColor = RecorderInk.copy(alpha = 0.10f), spotColor = RecorderInk.copy(alpha = 0.16f))

/**
 * The document types the chat's local file picker offers: office documents, PDF, text and images.
 */
internal val ChatDocumentMimeTypes = arrayOf(
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "text/*",
    "image/*",
)

/**
 * When no drawerState is passed, the default is remembered in this composition and belongs to this
 * bar alone.
 */
@Composable
internal fun ChatInputBar(
    hasAttachments: Boolean,
    onSelectFiles: (List<Uri>) -> Unit,
    value: String,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onOpenAttachmentPool: (() -> Unit)? = null,
    drawerState: ChatAttachmentDrawerState = remember { ChatAttachmentDrawerState() }
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Set to true when the field gains focus while the drawer is open. It stays true until the
    // keyboard reaches its target height, and while it is true and the drawer is closed, the
    // shrinking spacer is shown.
    var keyboardHandoffPending by remember { mutableStateOf(false) }
    // Last measured drawer height in pixels; it keeps its value after the drawer closes so the
    // spacer can start from that size.
    var drawerHeightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // imeAnimationTarget gives the keyboard's final bottom inset, while ime gives the current one
    // during the animation.
    val imeTargetInsets = WindowInsets.imeAnimationTarget
    val imeBottom = imeInsets.getBottom(density)
    val imeTargetBottom = imeTargetInsets.getBottom(density)
    // The effect reruns on every inset change. It ends the handoff once a nonzero target exists
    // and the current inset has reached it, e.g. target 800 and current 800.
    LaunchedEffect(imeBottom, imeTargetBottom) {
        if (keyboardHandoffPending && imeTargetBottom > 0 && imeBottom >= imeTargetBottom) {
            keyboardHandoffPending = false
        }
    }
    // Saveable so the photo URI survives activity recreation while the camera app is in front; it
    // is stored as a String because Uri is not saved directly here.
    var pendingCameraUri by rememberSaveable { mutableStateOf<String?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        if (saved) {
            // The URI is reported only when the camera confirms it saved the picture; it is
            // cleared in both cases.
            pendingCameraUri?.let { onSelectFiles(listOf(Uri.parse(it))) }
        }
        pendingCameraUri = null
    }
    val albumLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris -> if (uris.isNotEmpty()) onSelectFiles(uris) }
    // The chosen URIs are handed straight to onSelectFiles, including an empty list when the user
    // cancels.
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
        onSelectFiles
    )

    // Opening the camera closes the drawer and cancels any keyboard handoff, so no spacer is left
    // behind.
    val openCamera: () -> Unit = {
        drawerState.expanded = false
        keyboardHandoffPending = false
        runCatching {
            // createTempFile gives each photo a unique name inside cache/imports, and mkdirs makes
            // sure the folder exists first.
            val dir = File(context.cacheDir, "imports").apply { mkdirs() }
            val file = File.createTempFile("chat-camera-", ".jpg", dir)
            // The authority string must match a FileProvider declared for this package, or
            // getUriForFile throws and the failure toast is shown.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                file
            )
            pendingCameraUri = uri.toString()
            cameraLauncher.launch(uri)
        }.onFailure {
            // Any exception in the block leads here, whether from creating the file, resolving the
            // URI or launching the camera.
            TopToast.show(context.getString(R.string.chat_camera_unavailable))
        }
    }
    // The send button appears as soon as there is any text, even whitespace, or any attachment.
    val hasText = value.isNotEmpty()
    val showSend = hasText || hasAttachments
    // Sending is enabled only if the text is not blank or an attachment exists, and nothing is
    // busy. For example, "  " with no attachment shows the button but leaves it disabled.
    val enabledSend = !((value.isBlank() && !hasAttachments) || busy)
    // Before onSend, this closes the drawer, drops focus and hides the keyboard, so neither the
    // drawer nor the keyboard stays up after sending.
    val sendNow = {
        if (enabledSend) {
            drawerState.expanded = false
            keyboardHandoffPending = false
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            onSend()
        }
    }
    // Back is intercepted only while the drawer is open; otherwise it passes to the next handler.
    BackHandler(enabled = drawerState.expanded) { drawerState.expanded = false }

    Column(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { drawerState.bounds = it.boundsInRoot() }
            .padding(horizontal = 12.dp, vertical = ChatComposerVerticalPadding)
    ) {
        Surface(
            modifier = Modifier.chatSurfaceShadow(RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = RecorderSurface
        ) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (!showSend) {
                    RecorderIconButton(onClick = openCamera, enabled = !busy) {
                        Icon(painterResource(R.drawable.ic_chat_camera), stringResource(R.string.chat_camera), tint = RecorderInk)
                    }
                } else {
                    // When the drawer opens, focus is cleared and the keyboard hidden first, so
                    // the drawer does not appear alongside the keyboard.
                    RecorderIconButton(onClick = {
                        if (drawerState.expanded) {
                            drawerState.expanded = false
                        } else {
                            focusManager.clearFocus(force = true)
                            keyboardController?.hide()
                            drawerState.expanded = true
                        }
                    }, enabled = !busy) {
                        Icon(if (drawerState.expanded) Icons.Filled.Close else Icons.Filled.Add, null, tint = RecorderInk)
                    }
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f)
                        .padding(top = 14.dp, bottom = 14.dp)
                        .onFocusChanged {
                            // Focusing the field hands the drawer's space over to the keyboard
                            if (it.isFocused && drawerState.expanded) {
                                // The flag is set before collapsing the drawer, so the same
                                // recomposition takes the spacer branch instead of dropping the
                                // drawer's space at once.
                                keyboardHandoffPending = true
                                drawerState.expanded = false
                            }
                        },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = RecorderInk),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    singleLine = false,
                    maxLines = 4,
                    cursorBrush = SolidColor(RecorderGreen),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The hint shows only for a truly empty value; whitespace hides it.
                            if (value.isEmpty()) {
                                Text(
                                    stringResource(R.string.chat_input_hint),
                                    color = RecorderMuted,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            innerTextField()
                        }
                    }
                )
                // This mirrors the left slot: when send is shown on the right, the drawer toggle
                // moves to the left.
                if (showSend) {
                    RecorderIconButton(onClick = sendNow, enabled = enabledSend) {
                        Icon(Icons.AutoMirrored.Filled.Send, null, tint = if (enabledSend) RecorderGreen else RecorderMuted)
                    }
                } else {
                    RecorderIconButton(onClick = {
                        if (drawerState.expanded) {
                            drawerState.expanded = false
                        } else {
                            focusManager.clearFocus(force = true)
                            keyboardController?.hide()
                            drawerState.expanded = true
                        }
                    }, enabled = !busy) {
                        Icon(if (drawerState.expanded) Icons.Filled.Close else Icons.Filled.Add, null, tint = RecorderInk)
                    }
                }
            }
        }
        if (drawerState.expanded) {
            Column(
                Modifier.onSizeChanged { drawerHeightPx = it.height }
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    ChatTool(stringResource(R.string.chat_camera), R.drawable.ic_chat_camera, !busy, Modifier.weight(1f), openCamera)
                    ChatTool(stringResource(R.string.chat_album), R.drawable.ic_chat_album, !busy, Modifier.weight(1f)) {
                        drawerState.expanded = false
                        // The photo picker is limited to images.
                        albumLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    Box(Modifier.weight(1f)) {
                        // The menu's open state is local to this tile and resets when the drawer
                        // leaves composition.
                        var menu by remember { mutableStateOf(false) }
                        ChatTool(stringResource(R.string.chat_file), R.drawable.ic_source_attachment, !busy, Modifier.fillMaxWidth()) { menu = true }
                        RecorderDropdownMenu(menu, { menu = false }) {
                            RecorderDropdownMenuItem(
                                { Text(stringResource(R.string.source_picker_local), color = RecorderInk) },
                                { menu = false; drawerState.expanded = false; documentLauncher.launch(ChatDocumentMimeTypes) }
                            )
                            // The attachment pool entry appears only when the caller supplies a
                            // handler.
                            if (onOpenAttachmentPool != null) {
                                RecorderDropdownMenuItem(
                                    { Text(stringResource(R.string.source_picker_pool), color = RecorderInk) },
                                    { menu = false; drawerState.expanded = false; onOpenAttachmentPool() }
                                )
                            }
                        }
                    }
                }
                // Picking from the preview closes the drawer before forwarding the URIs.
                ChatGalleryPreview(!busy, { uris -> drawerState.expanded = false; onSelectFiles(uris) })
            }
        } else if (keyboardHandoffPending) {
            // Shrinks the space the drawer used as the keyboard rises into it
            Spacer(
                Modifier.layout { measurable, constraints ->
                    val targetBottom = imeTargetInsets.getBottom(this)
                    // Progress is the share of the target keyboard height reached so far. With no
                    // target yet, progress is 0 and the spacer keeps the drawer's full height.
                    val progress = if (targetBottom > 0) {
                        (imeInsets.getBottom(this).toFloat() / targetBottom).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // For example, a 600 px drawer with target 800 and current 200 gives progress
                    // 0.25 and a height of 450, which falls to 0 when the keyboard reaches 800.
                    // The clamp keeps the height within the parent's limits.
                    val height = (drawerHeightPx * (1f - progress)).roundToInt().coerceIn(0, constraints.maxHeight)
                    val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
                    // The child is measured at exactly this height, and the layout reports the
                    // same height so the column shrinks with it.
                    layout(placeable.width, height) { placeable.place(0, 0) }
                }
            )
        }
    }
}

/**
 * A tappable 88 dp tile with an icon above its label; when disabled, clicks are ignored.
 */
@Composable
private fun ChatTool(
    label: String, icon: Int, enabled: Boolean, modifier: Modifier, onClick: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        color = RecorderSurface
    ) {
        Column(
            Modifier.height(88.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The label doubles as the icon's content description for accessibility services.
            Icon(painterResource(icon), label, Modifier.size(28.dp), tint = RecorderInk)
            Spacer(Modifier.height(9.dp))
            Text(label, color = RecorderMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
