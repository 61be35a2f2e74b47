/*
 * Shows a bottom sheet for naming one speaker label and passes the chosen name, plus an optional
 * request to remember the person, to a suspend callback. RecordSpeakerEdit connects the sheet to a
 * VoiceprintController. It takes a snapshot of the record and holds the record for editing while
 * the sheet is shown. On confirm it builds a rename, applies it, saves the revision together with
 * any enrollment request, then closes and reports the outcome. While a save runs, the `saving`
 * flag blocks input, swiping and dismissal. A non-empty `error` replaces the form until the user
 * acknowledges it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.io.File

/**
 * Only the label text, the candidate list and the checkbox hint depend on `record`, `sources`,
 * `names` and `deferred`; the actual rename is done by `onConfirm`. `currentLabels` defaults to
 * the labels found in the record's result and is used only for the merge hint.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeakerNameSheet(
    label: String,
    record: HistoryRecord,
    sources: List<String>,
    names: List<String>,
    initialRemember: Boolean = false,
    deferred: Boolean = false,
    onDismiss: () -> Unit,
    currentLabels: List<String> = speakerLabels(record.result),
    onConfirm: suspend (String, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 纯数字的参考名视为未命名，输入框从空开始。
    var name by remember(label) { mutableStateOf(referenceName(label).takeUnless { it == null || it.all(Char::isDigit) }.orEmpty()) }
    // Keyed on `label`, so switching to another label resets the checkbox to `initialRemember`;
    // `saving` and `error` are not keyed and carry over.
    var rememberPerson by remember(label) { mutableStateOf(initialRemember) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Computed once per record and sources: the audio file must exist and the enrollment duration
    // must reach at least 6000, so a file that appears later is not noticed while the sheet stays
    // open.
    val canEnroll = remember(record, sources) { File(record.audioPath).isFile && speakerEnrollmentDuration(record, sources) >= 6000L }
    // Recomputed on every recomposition from the trimmed text: "  12 " trims to "12", which is all
    // digits and invalid, and a name that makes the SpeakerRename constructor throw is invalid as
    // well.
    val valid = name.trim().let { it.isNotEmpty() && !it.all(Char::isDigit) && runCatching { SpeakerRename(label, it) }.isSuccess }
    // Refusing state changes while saving keeps the sheet from being swiped away mid-save,
    // matching `dismiss`, which ignores outside taps.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { !saving })
    val dismiss = { if (!saving) onDismiss() }
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = sheetState, containerColor = recorderSurface) {
        Column(Modifier.fillMaxWidth().imePadding().padding(horizontal = 22.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.speaker_name_title), style = MaterialTheme.typography.titleLarge)
            // 有错误时只显示错误原因和确认按钮。
            if (error.isNotEmpty()) {
                Text(error, color = MaterialTheme.colorScheme.error)
                // Clearing the error brings the form back with the typed name and checkbox state
                // unchanged.
                RecorderActionButton(stringResource(R.string.dialog_ok), { error = "" })
            } else {
                // A weight without fill lets the scrolling form shrink, so the progress bar and
                // buttons below stay on screen when the keyboard padding reduces the height.
                Column(
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(label, color = recorderMuted)
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text(stringResource(R.string.speaker_name_label)) }, supportingText = { if (name.isNotBlank()) Text(stringResource(if (valid) R.string.speaker_name_available else R.string.speaker_name_invalid)) }, isError = name.isNotBlank() && !valid, singleLine = true)
                    // Labels are compared by reference identity, so the label being edited never
                    // triggers the hint; typing "alice" when another label's reference name is
                    // "Alice" shows it.
                    if (currentLabels.any { speakerReferenceIdentity(it) != speakerReferenceIdentity(label) && referenceName(it)?.equals(name.trim(), ignoreCase = true) == true }) Text(stringResource(R.string.editor_same_name_merge_hint), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                    // 候选列表在当前弹窗内自行滚动，高度限制在 150dp。
                    val candidates = names.distinct().filter { value -> name.isBlank() || value.contains(name, ignoreCase = true) }
                    // The filter uses the untrimmed text, so "Ann " with a trailing space matches
                    // no candidate "Ann"; duplicates are removed before filtering.
                    if (candidates.isNotEmpty()) {
                        Column(
                            Modifier
                                .heightIn(max = 150.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // Tapping a candidate replaces the whole field; the highlight needs an
                            // exact, case-sensitive match.
                            candidates.forEach { value ->
                                RecorderPickerChoice(value, "", name == value, { if (!saving) name = value })
                            }
                        }
                    }
                    // The whole row is the toggle target, and the Checkbox has no handler of its
                    // own, so a tap flips the state only once.
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 52.dp)
                            .toggleable(rememberPerson, canEnroll && !saving, Role.Checkbox) { rememberPerson = it }
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(rememberPerson, null, enabled = canEnroll && !saving)
                        Text(stringResource(R.string.speaker_remember), Modifier.weight(1f))
                    }
                    // The unavailable notice wins over the deferred notice; the deferred one
                    // appears only when enrollment is possible and ticked.
                    if (!canEnroll) Text(stringResource(R.string.speaker_remember_unavailable), color = recorderMuted, style = MaterialTheme.typography.bodySmall) else if (deferred && rememberPerson) Text(stringResource(R.string.speaker_remember_deferred), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                }
                if (saving) LinearProgressIndicator(Modifier.fillMaxWidth())
                RecorderDialogActions(
                    {
                        RecorderActionButton(
                            stringResource(R.string.speaker_name_save),
                            {
                                error = ""
                                // `rememberPerson` can start true through `initialRemember` even
                                // when enrollment is impossible, because the disabled toggle
                                // cannot clear it; saving then reports the problem instead of
                                // calling `onConfirm`.
                                if (rememberPerson && !canEnroll) {
                                    error = context.getString(R.string.speaker_remember_unavailable)
                                } else {
                                    // Set before launching so the button and field disable at
                                    // once, blocking a second tap from starting a parallel save.
                                    saving = true
                                    // 在随弹窗生命周期取消的协程里保存。
                                    scope.launch {
                                        try {
                                            onConfirm(name.trim(), rememberPerson)
                                        } catch (c: CancellationException) {
                                            // Cancellation from the scope ending with the sheet is
                                            // rethrown rather than shown as a save failure.
                                            throw c
                                        } catch (f: Exception) {
                                            // 失败原因显示在当前弹窗里。
                                            error = context.getString((f as? MeetingEditException)?.messageRes ?: R.string.editor_save_failed)
                                        } finally {
                                            // Reset after success as well, since the callback may
                                            // leave the sheet open.
                                            saving = false
                                        }
                                    }
                                }
                            },
                            enabled = valid && !saving,
                        )
                    },
                    { RecorderActionButton(stringResource(R.string.dialog_cancel), onDismiss, enabled = !saving) },
                    RecorderActionRole.PRIMARY,
                )
            }
        }
    }
}

/**
 * Edits one speaker label of a history record from its detail view, offering the names of the
 * voiceprint library profiles as candidates.
 */
@Composable
fun RecordSpeakerEdit(currentRecord: HistoryRecord, label: String, controller: VoiceprintController, onDismiss: () -> Unit) {
    // 按记录 id 缓存打开弹窗时的编辑快照；历史列表替换同 id 的记录时仍编辑原快照。
    val editedRecord = remember(currentRecord.id) { currentRecord }
    val context = LocalContext.current
    val library by controller.library.collectAsState()
    // 编辑期间持有该记录，弹窗离开组合时释放。
    DisposableEffect(editedRecord.id, controller) { onDispose(controller.holdEditing(editedRecord.id)) }
    // Only the edited label is passed as enrollment source, so the duration check and any
    // enrollment cover just that speaker.
    SpeakerNameSheet(label, editedRecord, listOf(label), library.profiles.map { it.name }, onDismiss = onDismiss) { name, remember ->
        val rename = speakerRename(editedRecord.result, label, name)
        // 勾选“记住说话人”时，为该说话人生成声纹建档请求。
        val enrollments = if (remember) listOf(SpeakerEnrollmentRequest(listOf(label), name)) else emptyList()
        // The rename is applied to the snapshot's result, not to a newer record that may have
        // replaced it in the list.
        val result = rename.apply(editedRecord.result)
        // 名称修改和声纹建档请求一起保存，返回未完成建档的提示。
        val warnings = controller.saveRevision(editedRecord, result, null, listOf(rename), enrollments)
        // Dismissal happens only after `saveRevision` returns, so an exception from it reaches the
        // sheet's catch and is shown there instead of closing.
        onDismiss()
        if (warnings.isEmpty()) TopToast.show(context.getString(R.string.speaker_name_saved))
        else {
            // Warnings are joined into one string, for example "A" and "B" become "A, B", and that
            // message is used both as the title and as the detail of the failure.
            val message = context.getString(R.string.speaker_enrollment_partial, warnings.joinToString(", "))
            RecorderFeedback.show(RecorderFailure("speaker-edit", message, message))
        }
    }
}
