/*
 * Fills a lazy list with the recording parameter screen: a header, a loading row while no snapshot
 * exists, the format, timing, storage and analysis sections, a debug toggle, an optional debug
 * group with hashing controls, and a copy button. The class is itself the list-builder lambda, so
 * each invocation reads snapshotState and debugState afresh and the items follow their current
 * values; the mutable states are handed on to the sections that read or change them.
 */
package cn.draridex.jiyi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class RecordingParametersListContent(
    private val onBack: () -> Unit,
    private val revisionState: MutableIntState,
    private val hashingState: MutableState<Boolean>,
    private val snapshotState: State<ParameterSnapshot?>,
    private val formatParameters: List<ParameterValue>,
    private val audio: RecordingAudioParameters?,
    private val timingParameters: List<ParameterValue>,
    private val storageParameters: List<ParameterValue>,
    private val present: Boolean?,
    private val analysisParameters: List<ParameterValue>,
    private val debugState: MutableState<Boolean>,
    private val identifiers: List<ParameterValue>,
    private val scope: CoroutineScope,
    private val hashFailedState: MutableState<Boolean>,
    private val hashState: MutableState<String>,
    private val context: Context,
) : (LazyListScope) -> Unit {
    /**
     * Items are added in display order; the loading row and the debug group are the only
     * conditional ones.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { RecordingParametersHeader(onBack, revisionState, hashingState) }
        if (snapshotState.value == null) {
            lazyColumn.item { LoadingParametersRow() }
        }
        lazyColumn.item { FormatSection(formatParameters, audio, snapshotState) }
        lazyColumn.item { TimingSection(timingParameters) }
        lazyColumn.item { StorageSection(storageParameters, audio, present) }
        lazyColumn.item { ProcessingParametersItem(analysisParameters) }
        lazyColumn.item { DebugToggleSection(debugState) }
        // The debug group exists only while the toggle is on, so turning it off removes the hash
        // controls as well.
        if (debugState.value) {
            lazyColumn.item {
                ParameterGroup(
                    R.string.parameters_debug,
                    identifiers,
                    DebugHashSection(audio, hashingState, scope, hashFailedState, hashState),
                )
            }
        }
        lazyColumn.item {
            val copyLabel = stringResource(R.string.parameters_copy)
            // Copying stays disabled until a snapshot has loaded, the same condition that hides
            // the loading row.
            val enabled = snapshotState.value != null
            val onClick = {
                val json = JSONObject().put("schema", 1)
                (timingParameters + storageParameters + formatParameters + analysisParameters + identifiers).forEach { parameter ->
                    json.put(context.resources.getResourceEntryName(parameter.label), parameter.value)
                }
                val clipboard = context.getSystemService(ClipboardManager::class.java)!!
                clipboard.setPrimaryClip(ClipData.newPlainText(textOf(context, R.string.parameters_title), json.toString(2)))
                TopToast.show(context.getString(R.string.message_copied))
                Unit
            }
            RecorderActionButton(text = copyLabel, onClick = onClick, enabled = enabled)
        }
    }
}

@Composable
internal fun LoadingParametersRow() {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(stringResource(R.string.parameters_loading))
    }
}

/**
 * The parameters screen's list, under the names the screen gives its values.
 */
internal fun LazyListScope.recordingParametersItems(
    onBack: () -> Unit,
    syncRevision: MutableIntState,
    hashing: MutableState<Boolean>,
    snapshot: State<ParameterSnapshot?>,
    audioGroup: List<ParameterValue>,
    audio: RecordingAudioParameters?,
    timeGroup: List<ParameterValue>,
    storageGroup: List<ParameterValue>,
    cardPresent: Boolean?,
    processingGroup: List<ParameterValue>,
    debug: MutableState<Boolean>,
    identityGroup: List<ParameterValue>,
    scope: CoroutineScope,
    hashFailed: MutableState<Boolean>,
    hash: MutableState<String>,
    context: Context,
) = RecordingParametersListContent(
    onBack, syncRevision, hashing, snapshot, audioGroup, audio, timeGroup, storageGroup, cardPresent,
    processingGroup, debug, identityGroup, scope, hashFailed, hash, context
)(this)

/**
 * Shows or hides the debug group.
 */
@Composable
internal fun DebugToggleSection(debug: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().toggleable(debug.value, role = Role.Switch) { debug.value = it }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.parameters_debug), Modifier.weight(1f))
        Switch(debug.value, null)
    }
}

/**
 * The debug group's footer: what the values are for, and a button that computes the audio file's
 * SHA-256 into hash off the main thread. A failure raises hashFailed, which shows the screen's
 * dialog; the button is off while hashing runs or when there is no file.
 */
internal fun DebugHashSection(
    audio: RecordingAudioParameters?,
    hashing: MutableState<Boolean>,
    scope: CoroutineScope,
    hashFailed: MutableState<Boolean>,
    hash: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    Text(stringResource(R.string.parameters_debug_help), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
    RecorderActionButton(
        stringResource(if (hashing.value) R.string.parameters_hash_running else R.string.parameters_hash_action),
        {
            hashing.value = true
            scope.launch {
                try {
                    hash.value = withContext(Dispatchers.IO) { recordingFileChecksum(checkNotNull(audio)) }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    hashFailed.value = true
                } finally {
                    hashing.value = false
                }
            }
        },
        enabled = !hashing.value && audio?.file != null,
        loading = hashing.value,
        secondary = true
    )
}
