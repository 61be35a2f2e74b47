/*
 * Compose UI for a recording card's file list, with dialogs to download a device file and to play
 * a local one. CardFilesPanel shows the header, the device files and then the local files in one
 * lazy list. A tap on a row stores that file in a nullable state, and that state opens the
 * matching dialog. CardDownloadDialog gathers output format, transport, source codec, raw offset
 * and LC3 settings into a CardDownload and passes it to model.download. A Wi-Fi or auto transfer
 * first asks for permission while the item waits in pendingDownload. CardPlaybackDialog owns a
 * RecordingPlayer tied to the lifecycle and polls its position while it plays.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.webkit.MimeTypeMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat
import java.io.File
import kotlinx.coroutines.delay

@Composable
@Suppress("LongParameterList")
fun CardFilesPanel(
    state: CardUiState,
    model: RecordingCardModel,
    onImport: (File) -> Unit,
    confirm: (String, () -> Unit) -> Unit,
    header: @Composable ColumnScope.() -> Unit,
) {
    val context = LocalContext.current
    // Holds the device file whose download dialog is open, and null means no dialog. A row tap
    // sets it and the dialog's onClose clears it.
    var download by remember { mutableStateOf<CardFile?>(null) }
    var localPlay by remember { mutableStateOf<File?>(null) }
    download?.let {
        // supportsWifi is false while state.info is null, so the transport picker stays hidden
        // until device info arrives.
        CardDownloadDialog(
            file = it,
            model = model,
            supportsWifi = state.info?.supportsWifi == true,
            onClose = { download = null },
        )
    }
    localPlay?.let { file ->
        CardPlaybackDialog(file = file, onDismiss = { localPlay = null })
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "device-files") { Column { header() } }
        // The key joins the index and the name, so two device files with the same name still get
        // different keys. Removing a row shifts the keys of every row after it.
        itemsIndexed(state.files, key = { index, file -> "$index:${file.name}" }) { _, file ->
            CardFileRow(file, model, confirm) { download = file }
        }
        item(key = "local-files") { androidx.compose.material3.Text("") }
        // Rows are keyed by path, so state.local must not hold two entries with the same path,
        // because LazyColumn throws on duplicate keys.
        items(state.local, key = { it.file.path }, contentType = { "local-file" }) { file ->
            CardLocalFileRow(file, context, model, onImport) { localPlay = it }
        }
    }
}

@Composable
private fun CardDownloadDialog(
    file: CardFile,
    model: RecordingCardModel,
    supportsWifi: Boolean,
    onClose: () -> Unit,
) {
    // These choices use rememberSaveable, so they survive a configuration change while the dialog
    // is open. Each new dialog starts from PCM, BLE and automatic codec.
    var format by rememberSaveable { mutableStateOf(AudioFormat.PCM) }
    var transport by rememberSaveable { mutableStateOf(CardChannel.BLE) }
    var codec by rememberSaveable { mutableStateOf(AudioCodec.UNKNOWN) }
    // The offset and frame size are kept as text for the fields and are parsed only when Download
    // is pressed.
    var startOffset by rememberSaveable { mutableStateOf("0") }
    var frame by rememberSaveable { mutableStateOf("40") }
    // The LC3 frame duration is in microseconds, so the default 10_000 is 10 ms.
    var duration by rememberSaveable { mutableIntStateOf(10_000) }
    // The queued download uses plain remember, so it waits in memory only while the permission
    // request runs.
    var pendingDownload by remember { mutableStateOf<CardDownload?>(null) }
    // Asks for the permission a Wi-Fi transfer needs, then starts the queued download.
    val requestWifiPermission = rememberCardPermission(
        {
            // If permission is granted, the queued item is downloaded, the queue is cleared and
            // the dialog closes.
            pendingDownload?.let { model.download(it) }
            pendingDownload = null
            onClose()
        },
        { message ->
            pendingDownload = null
            // If permission is refused, the item is dropped and the message goes to the model's
            // error reporting before the dialog closes.
            model.error(message)
            onClose()
        },
        true,
    )
    // Download is always enabled for PCM and passthrough. For RAW the offset must parse and lie in
    // 0 until file.bytes: with 1000 bytes, "999" enables it, while "1000", "-1" or "abc" disable
    // it. When Download is pressed, a bad offset becomes 0 and a bad frame size becomes 40, so
    // "4x" is sent as 40.
    RecorderAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            RecorderTextButton(
                enabled = format != AudioFormat.RAW ||
                    (startOffset.toLongOrNull()?.let { it in 0 until file.bytes } == true),
                onClick = {
                    val item = CardDownload(
                        file,
                        transport,
                        format,
                        codec,
                        offset = startOffset.toLongOrNull() ?: 0,
                        frameBytes = frame.toIntOrNull() ?: 40,
                        frameUs = duration,
                    )
                    if (supportsWifi && transport != CardChannel.BLE) {
                        // WIFI and AUTO both need the permission first, and the dialog stays open
                        // until its callback runs. Transport can only leave BLE through the
                        // picker, which is shown only when supportsWifi is true.
                        pendingDownload = item
                        requestWifiPermission()
                    } else {
                        // A BLE transfer starts at once and closes the dialog.
                        model.download(item)
                        onClose()
                    }
                },
            ) { androidx.compose.material3.Text(stringResource(R.string.download)) }
        },
        title = { androidx.compose.material3.Text(stringResource(R.string.download)) },
        dismissButton = { RecorderTextButton(onClick = onClose) { androidx.compose.material3.Text(stringResource(R.string.close)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                androidx.compose.material3.Text(file.name)
                if (supportsWifi) {
                    // channels and channelLabels are parallel lists, and indexOf maps the current
                    // transport to its label. A transport missing from channels would give index
                    // -1 and the lookup would throw.
                    val channels = listOf(
                        CardChannel.BLE,
                        CardChannel.WIFI,
                        CardChannel.AUTO,
                    )
                    val channelLabels = listOf(
                        stringResource(R.string.card_transport_ble),
                        stringResource(R.string.card_transport_wifi),
                        stringResource(R.string.card_auto),
                    )
                    CardChoice(
                        title = stringResource(R.string.card_channel),
                        value = channelLabels[channels.indexOf(transport)],
                        options = channelLabels,
                    ) { index ->
                        transport = channels[index]
                    }
                    // The hint appears for both WIFI and AUTO.
                    if (transport != CardChannel.BLE) {
                        androidx.compose.material3.Text(
                            stringResource(R.string.card_wifi_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The option order must match the list in onSelect: index 0 is PCM, 1 is
                // PASSTHROUGH and 2 is RAW.
                CardChoice(
                    title = stringResource(R.string.card_output),
                    value = stringResource(
                        when (format) {
                            AudioFormat.PCM -> R.string.card_format_playable
                            AudioFormat.PASSTHROUGH -> R.string.card_format_original
                            AudioFormat.RAW -> R.string.card_format_raw
                        },
                    ),
                    options = listOf(
                        stringResource(R.string.card_format_playable),
                        stringResource(R.string.card_format_original),
                        stringResource(R.string.card_format_raw),
                    ),
                ) { format = listOf(AudioFormat.PCM, AudioFormat.PASSTHROUGH, AudioFormat.RAW)[it] }
                // Index 0, Auto, maps to UNKNOWN. A chosen codec is shown by its enum name, so
                // picking "Opus" displays "OPUS".
                CardChoice(
                    title = stringResource(R.string.card_source_codec),
                    value = if (codec == AudioCodec.UNKNOWN) stringResource(R.string.card_auto) else codec.name,
                    options = listOf(stringResource(R.string.card_auto), "MP3", "Opus", "LC3"),
                ) {
                    codec = listOf(
                        AudioCodec.UNKNOWN,
                        AudioCodec.MP3,
                        AudioCodec.OPUS,
                        AudioCodec.LC3,
                    )[it]
                }
                // The offset field appears only for RAW, which is also the only format whose
                // confirm check reads it. The parsed value still goes into rawOffset for every
                // format.
                if (format == AudioFormat.RAW) {
                    OutlinedTextField(
                        value = startOffset,
                        onValueChange = { startOffset = it },
                        singleLine = true,
                        label = { Text("Offset") },
                    )
                }
                // The LC3 duration shows as duration / 1000.0, so 7500 shows "7.5 ms" and 10_000
                // shows "10.0 ms".
                if (codec == AudioCodec.LC3) {
                    CardChoice(
                        title = stringResource(R.string.card_frame_duration),
                        value = "${duration / 1000.0} ms",
                        options = listOf("2.5 ms", "5 ms", "7.5 ms", "10 ms"),
                    ) { duration = listOf(2500, 5000, 7500, 10_000)[it] }
                    OutlinedTextField(
                        value = frame,
                        onValueChange = { frame = it },
                        singleLine = true,
                        label = { Text("LC3 frame bytes") },
                    )
                }
                androidx.compose.material3.Text(
                    stringResource(R.string.card_format_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * A button that opens a dropdown anchored in the same Box. onSelect receives the index into
 * options, and the menu closes after a pick or a dismiss.
 */
@Composable
fun CardChoice(
    title: String,
    value: String,
    options: List<String>,
    enabled: Boolean = true,
    onSelect: (Int) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        RecorderOutlinedButton(
            enabled = enabled,
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
        ) { androidx.compose.material3.Text("$title: $value") }
        RecorderDropdownMenu(expanded, { expanded = false }) {
            options.forEachIndexed { index, option ->
                RecorderDropdownMenuItem(
                    text = { androidx.compose.material3.Text(option) },
                    onClick = {
                        onSelect(index)
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
fun CardPlaybackDialog(
    file: File,
    displayName: String = file.name,
    onOpenRecord: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // remember(file) builds a new player when the file changes, and the DisposableEffect keyed on
    // player releases the old one.
    val player = remember(file) {
        RecordingPlayer(
            audioPath = file.path,
            audioManager = context.getSystemService(AudioManager::class.java)!!,
        )
    }
    val owner = LocalLifecycleOwner.current.lifecycle
    // The player is prepared when the effect starts. It is suspended on ON_STOP and activated on
    // ON_START. Disposal removes the observer before releasing the player, so no lifecycle event
    // reaches a released player.
    DisposableEffect(player, owner) {
        player.prepare()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.suspendPlayback()
            if (event == Lifecycle.Event.ON_START) player.activate()
        }
        owner.addObserver(observer)
        onDispose {
            owner.removeObserver(observer)
            player.release()
        }
    }
    // The effect is keyed on player.playing, so the loop starts each time playing becomes true and
    // exits once it reads false.
    LaunchedEffect(player.playing) {
        while (player.playing) {
            player.refreshPosition()
            delay(PLAYBACK_POLL_MS)
        }
    }
    // Without onOpenRecord the only button is Close and the role is NEUTRAL. With it, the confirm
    // button opens the record, a separate Close button dismisses, and the role is PRIMARY.
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (onOpenRecord == null) {
                RecorderTextButton(onClick = onDismiss) {
                    androidx.compose.material3.Text(stringResource(R.string.close))
                }
            } else {
                RecorderTextButton(onClick = onOpenRecord) {
                    androidx.compose.material3.Text(stringResource(R.string.card_open))
                }
            }
        },
        dismissButton = if (onOpenRecord != null) {
            {
                RecorderTextButton(onClick = onDismiss) {
                    val closeLabel = stringResource(R.string.close)
                    androidx.compose.material3.Text(closeLabel)
                }
            }
        } else {
            null
        },
        title = { androidx.compose.material3.Text(displayName) },
        text = {
            val playbackError = player.error
            if (playbackError != 0) androidx.compose.material3.Text(stringResource(playbackError))
            else Column {
                // A non-zero player.error is used as a string resource and replaces these
                // controls. No markers are passed here.
                PlaybackControls(
                    position = player.position,
                    duration = player.duration,
                    playing = player.playing,
                    ready = player.ready,
                    speed = player.speed,
                    marks = emptyList(),
                    seek = { player.seek(it, player.playing) },
                    toggle = { if (player.playing) player.pause() else player.play() },
                    changeSpeed = player::changeSpeed,
                    jump = { player.seek(it, player.playing) },
                )
            }
        },
        confirmRole = if (onOpenRecord != null) RecorderActionRole.PRIMARY else RecorderActionRole.NEUTRAL,
    )
}

// One file on the card: its name and size, a button that opens the download dialog and a delete
// button that asks first. Both follow the card's command gates, like the other card actions.
@Composable
private fun CardFileRow(
    entry: CardFile,
    model: RecordingCardModel,
    confirm: (String, () -> Unit) -> Unit,
    onDownload: () -> Unit,
) {
    val state by model.state.collectAsState()
    val deleteMessage = stringResource(R.string.card_delete_confirm, entry.name)
    Column(Modifier.fillMaxWidth()) {
        Text(entry.name)
        Text(fileSizeText(entry.bytes), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RecorderTextButton(onClick = onDownload, enabled = state.canDownload && entry.bytes > 0) {
                Text(stringResource(R.string.download))
            }
            RecorderTextButton(
                onClick = { confirm(deleteMessage, DeleteEntryAction(model, entry)) },
                enabled = state.canCommand && state.info?.recording == 0 && state.transfer == null,
                role = RecorderActionRole.DANGER,
            ) {
                Text(stringResource(R.string.delete))
            }
        }
    }
}

// One file kept on the phone: a playable file can be played, imported or shared, and one that
// could not be decoded can be decoded again.
@Composable
private fun CardLocalFileRow(
    item: CardLocalFile,
    context: Context,
    model: RecordingCardModel,
    onImport: (File) -> Unit,
    onPlay: (File) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(item.file.name)
        Text(fileSizeText(item.bytes), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (item.playable) {
                RecorderTextButton(onClick = { onPlay(item.file) }) { Text(stringResource(R.string.card_play)) }
                RecorderTextButton(onClick = CardFileItemImportAction(onImport, item)) {
                    Text(stringResource(R.string.local_import_file))
                }
            } else {
                RecorderTextButton(onClick = CardFileItemRetryAction(model, item)) {
                    Text(stringResource(R.string.card_retry_decode))
                }
            }
            RecorderTextButton(onClick = CardFileItemShareAction(context, item)) {
                Text(stringResource(R.string.message_share))
            }
        }
    }
}

// Offers a local card file to other apps through the app's FileProvider.
fun shareCardFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "audio/*"
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            context.getString(R.string.share_audio)
        )
    )
}

/**
 * The position is refreshed every 200 ms, about five times a second, while playing.
 */
private const val PLAYBACK_POLL_MS = 200L
