/*
 * Fills a lazy column with the recording parameters screen. It adds a header, the format, timing,
 * storage and processing sections, a debug toggle, an optional debug group and a copy button.
 * State values are read while the items are added, so the loading row and the debug group follow
 * their values at that moment.
 */
package cn.draridex.jiyi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

private class RecordingParametersContent(
    private val onBack: () -> Unit,
    private val revision: MutableIntState,
    private val hashing: MutableState<Boolean>,
    private val snapshot: State<ParameterSnapshot?>,
    private val format: List<ParameterValue>,
    private val audio: RecordingAudioParameters,
    private val timing: List<ParameterValue>,
    private val storage: List<ParameterValue>,
    private val present: Boolean?,
    private val analysis: List<ParameterValue>,
    private val debug: MutableState<Boolean>,
    private val identifiers: List<ParameterValue>,
    private val scope: CoroutineScope,
    private val hashFailed: MutableState<Boolean>,
    private val hash: MutableState<String>,
    private val context: Context,
    ) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            RecordingParametersHeader(onBack, revision, hashing)
        }
        // The loading row appears only while the snapshot is null; the sections below still render
        // from the lists that were passed in.
        if (snapshot.value == null) lazyColumn.item { LoadingParametersRow() }
        lazyColumn.item {
            FormatSection(format, audio, snapshot)
        }
        lazyColumn.item {
            TimingSection(timing)
        }
        lazyColumn.item {
            StorageSection(storage, audio, present)
        }
        lazyColumn.item {
            ProcessingParametersItem(analysis)
        }
        lazyColumn.item {
            DebugToggleSection(debug)
        }
        // Identifiers are shown only when debug is on, but the copy action includes them either
        // way.
        if (debug.value) lazyColumn.item {
            ParameterGroup(R.string.parameters_debug, identifiers) {
                // DebugHashSection returns a callable, which is applied here to the group's
                // receiver scope.
                DebugHashSection(audio, hashing, scope, hashFailed, hash)(this)
            }
        }
        lazyColumn.item {
            val action = stringResource(R.string.parameters_copy)
            RecorderActionButton(action, {
                // Each value is keyed by its label's resource entry name, so a later list
                // overwrites an earlier entry that has the same name.
                val values = JSONObject().put("schema", 1)
                (timing + storage + format + analysis + identifiers).forEach { item -> values.put(context.resources.getResourceEntryName(item.label), item.value) }
                // toString(2) indents the JSON by two spaces, and the parameters title is used as
                // the clip label.
                context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(textOf(context, R.string.parameters_title), values.toString(2)))
                TopToast.show(context.getString(R.string.message_copied))
            }, snapshot.value != null)
        }
    }
  }
