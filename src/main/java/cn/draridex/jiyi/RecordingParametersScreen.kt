/*
 * Builds a scrollable screen that lists a recording's parameters in labelled groups: time, audio,
 * storage, processing and identity. It watches the shared card session state and the signed-in
 * user's sync preferences. Whenever the record, the card's file listing, the preferences object or
 * a change counter moves, it reloads a snapshot on the IO dispatcher, and values show as unknown
 * while the load runs. Every row goes through parameterValue, so missing and blank values both
 * render as the same unknown text. The groups go to recordingParametersItems inside a LazyColumn,
 * and a dialog is shown while the hashFailed flag is set.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RecordingParametersScreen(
    record: HistoryRecord,
    records: List<HistoryRecord>,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The session is looked up once with the application context, so it does not hold on to this
    // screen's activity context.
    val cardModel = remember { RecordingCardSession.get(context.applicationContext as Application) }
    val cardState = cardModel.state.collectAsState()
    // Reduces the card state to the four fields the snapshot depends on. With structural equality,
    // a card update that leaves the connection, address, loaded flag and file list equal produces
    // no new value, so the snapshot load below does not restart.
    val cardFiles by remember(cardState) {
        derivedStateOf(structuralEqualityPolicy()) {
            val cardUi = cardState.value
            ParameterCardFiles(cardUi.connected, cardUi.device?.address, cardUi.filesLoaded, cardUi.files)
        }
    }
    // Reads the account session once per context. A missing session gives an empty user id and
    // signedIn false, and that id is still passed to the preferences lookup below.
    val (userId, signedIn) = remember(context) {
        val session = AccountSession.read(context)
        val id = session?.optJSONObject("user")?.optString("id").orEmpty()
        id to (session != null)
    }
    val preferences = remember(context, userId) {
        CloudSyncRuntime.preferences(context, userId)
    }
    // The preference listener bumps this counter. Because it is a produceState key, a bump forces
    // a snapshot reload even when no other key has changed.
    val syncRevision = remember { mutableIntStateOf(0) }
    // Keyed on the record id and saved across recreation, so the debug toggle resets only when a
    // different record is shown.
    val debug = rememberSaveable(record.id) { mutableStateOf(false) }
    // produceState cancels and restarts its block whenever the record, cardFiles, preferences or
    // the counter changes.
    val snapshotState = produceState<ParameterSnapshot?>(
        initialValue = null,
        record,
        cardFiles,
        preferences,
        syncRevision.intValue
    ) {
        // Reads the full current card state at load time, not the reduced projection, so the
        // loader receives the whole state object.
        val currentCard = cardState.value
        // Clearing the value first drops the previous snapshot, so rows fall back to unknown
        // during the load instead of showing values from the old keys.
        value = null
        value = withContext(Dispatchers.IO) {
            ParameterSnapshotBuilder(record, context, cardModel, signedIn, preferences, currentCard).build()
        }
    }
    val snapshot by snapshotState
    val audio = snapshot?.audio
    val source = snapshot?.source
    val cardPresent = snapshot?.cardPresent
    // Keyed on the preferences object. When the user changes, the listener on the old preferences
    // is unregistered before a new one is registered on the new preferences.
    DisposableEffect(preferences) {
        // Any change to the cloud sync preferences reloads the snapshot.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            syncRevision.intValue += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Picks the first other record whose overview entries reference this record's id; a record is
    // never its own parent. If several records qualify, the earliest one in the list wins.
    val overviewParent = remember(records, record.id) {
        records.firstOrNull { parent ->
            parent.id != record.id &&
                parent.recordingOverview?.entries.orEmpty().any { it.recordId == record.id }
        }
    }
    // The parent's zone takes priority over the record's own zone. When neither has one,
    // timeZoneId stays null, so the zone row shows unknown while dates are still formatted in the
    // device default zone.
    val timeZoneId = overviewParent?.recordingOverview?.timeZoneId
        ?: record.recordingOverview?.timeZoneId
    val timeZone = timeZoneId ?: TimeZone.getDefault().id
    // Checks results in this order: the current result, the original result, each minutes version,
    // then the parent's result. The first one whose provider, model or language is non-blank wins,
    // and if none qualifies an empty RecordingProcessingInfo is used. For example, if the current
    // result is all blank but the original result has a model set, the original result's info is
    // shown.
    val processing = remember(record, overviewParent) {
        listOfNotNull(record.result, record.originalResult)
            .plus(record.minutesVersions.values.map { it.result })
            .plus(listOfNotNull(overviewParent?.result))
            .firstOrNull { info ->
                val processing = info.processingInfo
                processing.provider.isNotBlank() ||
                    processing.model.isNotBlank() ||
                    processing.language.isNotBlank()
            }?.processingInfo ?: RecordingProcessingInfo()
    }
    val locale = LocalConfiguration.current.locales[0]
    // Uses medium date and time styles in the chosen zone and locale, and is rebuilt only when
    // either of them changes.
    val formatter = remember(timeZone, locale) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)
            .apply { this.timeZone = TimeZone.getTimeZone(timeZone) }
    }
    val unknown = stringResource(R.string.parameters_unknown)
    // Only the time and processing groups are remembered. The audio, storage and identity groups
    // are rebuilt on every composition because they read the snapshot and mutable state. In the
    // window row, an audioStartMs of 60000 with a duration of 30000 shows
    // recordingTime(60000)—recordingTime(90000), and a negative duration shows unknown.
    val timeGroup = remember(record, overviewParent, formatter, locale, context, unknown) {
        listOf(
            parameterValue(unknown, R.string.parameters_name, overviewRecordTitle(record)),
            parameterValue(unknown, R.string.parameters_duration, record.durationMs.takeIf { it >= 0L }?.let(::recordingTime)),
            parameterValue(unknown, R.string.parameters_started, formatter.formatDate(record.startedAt)),
            parameterValue(unknown, R.string.parameters_created, formatter.formatDate(record.createdAt)),
            parameterValue(
                unknown,
                R.string.parameters_window,
                record.audioDurationMs.takeIf { it >= 0L }?.let {
                    "${recordingTime(record.audioStartMs)}\u2014${recordingTime(record.audioStartMs + it)}"
                }
            ),
            parameterValue(unknown, R.string.parameters_zone, timeZoneId),
            parameterValue(unknown, R.string.parameters_parent, overviewParent?.recordingOverview?.title),
            parameterValue(
                unknown,
                R.string.parameters_example,
                textOf(context, if (record.isExample) R.string.parameters_yes else R.string.parameters_no)
            )
        )
    }
    // The bitrate is divided by 1000.0, so 128000 becomes "128.0 kbps". The SNR row always shows
    // the unmeasured text whatever the snapshot holds.
    val audioGroup = listOf(
        parameterValue(unknown, R.string.parameters_codec, audio?.codec),
        parameterValue(unknown, R.string.parameters_bitrate, audio?.bitrate?.let { "${it / 1000.0} kbps" }),
        parameterValue(unknown, R.string.parameters_sample_rate, audio?.sampleRate?.let { "$it Hz" }),
        parameterValue(unknown, R.string.parameters_snr, textOf(context, R.string.parameters_unmeasured)),
        parameterValue(unknown, R.string.parameters_source_duration, audio?.durationMs?.let(::recordingTime)),
        parameterValue(
            unknown,
            R.string.parameters_file_size,
            audio?.size?.takeIf { it >= 0L }?.let { formatFileSize(it, context.resources.configuration.locales[0]) }
        ),
        parameterValue(unknown, R.string.parameters_container, audio?.file?.extension),
        parameterValue(unknown, R.string.parameters_mime, audio?.mime),
        parameterValue(unknown, R.string.parameters_channels, audio?.channels?.toString()),
        parameterValue(unknown, R.string.parameters_bits, audio?.bits?.let { "$it bit" })
    )
    // The file-size and card-byte rows format with the configuration's first locale. A modified
    // time missing from the snapshot falls back to 0, and formatDate then turns that into unknown.
    val storageGroup = listOf(
        parameterValue(
            unknown,
            R.string.parameters_local,
            textOf(
                context,
                when {
                    // The local file shows as unknown until the snapshot loads, then as present
                    // only when the snapshot found an audio file.
                    snapshot == null -> R.string.parameters_unknown
                    audio?.file != null -> R.string.parameters_present
                    else -> R.string.parameters_absent
                }
            )
        ),
        parameterValue(
            unknown,
            R.string.parameters_card,
            textOf(
                context,
                when {
                    // Order matters here. With no linked card source the row shows unlinked
                    // whatever cardPresent holds. A source whose presence could not be decided
                    // (cardPresent null) shows unconfirmed.
                    snapshot == null -> R.string.parameters_unknown
                    source == null -> R.string.parameters_unlinked
                    cardPresent == true -> R.string.parameters_present
                    cardPresent == false -> R.string.parameters_absent
                    else -> R.string.parameters_unconfirmed
                }
            )
        ),
        parameterValue(unknown, R.string.parameters_filename, audio?.file?.name),
        parameterValue(unknown, R.string.parameters_modified, formatter.formatDate(audio?.modified ?: 0L)),
        parameterValue(unknown, R.string.cloud_sync_title, snapshot?.let { textOf(context, it.syncState) }),
        parameterValue(unknown, R.string.parameters_sync_revision, preferences.getInt("revision-${record.id}", 0).toString()),
        parameterValue(unknown, R.string.parameters_card_journal, snapshot?.journal?.status?.name),
        parameterValue(
            unknown,
            R.string.parameters_card_bytes,
            snapshot?.journal?.size?.let { formatFileSize(it, context.resources.configuration.locales[0]) }
        ),
        parameterValue(unknown, R.string.parameters_card_codec, snapshot?.journal?.codec),
        parameterValue(
            unknown,
            R.string.parameters_card_progress,
            snapshot?.journal?.received?.let { formatFileSize(it, context.resources.configuration.locales[0]) }
        )
    )
    // The speaker count keeps only distinct keys that pass isNamedSpeaker. The character count
    // uses code points, so a character outside the basic plane counts once rather than twice. The
    // tasks row shows all tasks / completed tasks, for example "5 / 2".
    val processingGroup = remember(record, processing, locale, context, unknown) {
        listOf(
            parameterValue(unknown, R.string.parameters_provider, processing.provider),
            parameterValue(unknown, R.string.parameters_model, processing.model),
            parameterValue(
                unknown,
                R.string.parameters_speaker_scope,
                processing.speakerScope
                    .takeIf { it == "slice" }
                    ?.let { textOf(context, R.string.parameters_speaker_scope_slice) }
            ),
            parameterValue(unknown, R.string.parameters_language, processing.language),
            parameterValue(unknown, R.string.parameters_segments, record.result.segments.size.toString()),
            parameterValue(
                unknown,
                R.string.parameters_speakers,
                record.result.segments.asSequence()
                    .map { speakerKey(it) }
                    .filter { isNamedSpeaker(it) }
                    .toSet()
                    .size
                    .toString()
            ),
            parameterValue(unknown, R.string.parameters_marks, record.marks.size.toString()),
            parameterValue(unknown, R.string.parameters_characters, record.result.transcript.codePointCount(0, record.result.transcript.length).toString()),
            parameterValue(unknown, R.string.parameters_tasks, "${record.result.tasks.size} / ${record.completedTasks.size}"),
            parameterValue(unknown, R.string.parameters_versions, record.minutesVersions.size.toString()),
            parameterValue(unknown, R.string.parameters_template, record.recipe.templateId),
            parameterValue(unknown, R.string.parameters_project, record.recipe.project),
            parameterValue(unknown, R.string.parameters_terms, record.recipe.terms.size.toString()),
            parameterValue(unknown, R.string.parameters_reviewed, if (record.originalResult != null) textOf(context, R.string.parameters_yes) else textOf(context, R.string.parameters_no))
        )
    }
    // The hash text resets to empty whenever the record id, file size, modification time or sync
    // counter changes, so a hash never stays beside a file that has changed. An empty hash renders
    // as unknown.
    val hash = remember(record.id, audio?.size, audio?.modified, syncRevision.intValue) { mutableStateOf("") }
    // These flags, together with the coroutine scope, are shared with recordingParametersItems,
    // which starts and reports hashing work.
    val hashing = remember { mutableStateOf(false) }
    val hashFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The path row prefers the absolute path of the file the snapshot found, and falls back to the
    // path stored on the record.
    val identityGroup = listOf(
        parameterValue(unknown, R.string.parameters_record_id, record.id),
        parameterValue(unknown, R.string.parameters_job_id, record.jobId),
        parameterValue(unknown, R.string.parameters_path, audio?.file?.absolutePath ?: record.audioPath),
        parameterValue(unknown, R.string.parameters_card_source, source?.key),
        parameterValue(unknown, R.string.parameters_card_device, source?.deviceKey),
        parameterValue(unknown, R.string.parameters_hash, hash.value),
        parameterValue(unknown, R.string.parameters_app, "1.1.30 (94)"),
        parameterValue(unknown, R.string.parameters_android, "${Build.VERSION.RELEASE} / ${Build.VERSION.SDK_INT}")
    )
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = recorderPale
    ) {
        LazyColumn(
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Passes the mutable states themselves rather than their values, so the items can bump
            // syncRevision, flip debug and write hash, hashing and hashFailed directly.
            recordingParametersItems(
                onBack = onBack,
                syncRevision = syncRevision,
                hashing = hashing,
                snapshot = snapshotState,
                audioGroup = audioGroup,
                audio = audio,
                timeGroup = timeGroup,
                storageGroup = storageGroup,
                cardPresent = cardPresent,
                processingGroup = processingGroup,
                debug = debug,
                identityGroup = identityGroup,
                scope = scope,
                hashFailed = hashFailed,
                hash = hash,
                context = context
            )
        }
    }
    if (hashFailed.value) {
        // Both the dismiss request and the close button clear hashFailed, which is the only thing
        // that hides the dialog.
        RecorderAlertDialog(
            { hashFailed.value = false },
            {
                RecorderTextButton({ hashFailed.value = false }) {
                    Text(stringResource(R.string.share_close))
                }
            },
            { Text(stringResource(R.string.recording_privacy)) },
            { Text(stringResource(R.string.parameters_debug_body)) }
        )
    }
}

/**
 * Draws one rounded card: the title first, then each parameter as a muted label above its value,
 * and finally the optional footer.
 */
@Composable
internal fun ParameterGroup(
    title: Int,
    values: List<ParameterValue>,
    footer: @Composable ColumnScope.() -> Unit = {}
) {
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = recorderSurface)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(title),
                color = recorderInk,
                style = MaterialTheme.typography.titleMedium
            )
            values.forEach { parameter ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = stringResource(parameter.label),
                        color = recorderMuted,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Wrapping each value lets the user select and copy it, such as ids and paths.
                    SelectionContainer {
                        ParameterValueLabel(parameter).Content()
                    }
                }
            }
            // The footer runs inside the same Column, so it gets the same 12 dp spacing as the
            // rows above it.
            footer()
        }
    }
}

/**
 * Null and whitespace-only values both become the unknown text. For example, "  " shows unknown,
 * while "0" is kept as it is.
 */
private fun parameterValue(unknown: String, label: Int, value: String?) =
    ParameterValue(label, value?.takeIf { it.isNotBlank() } ?: unknown)

internal fun textOf(context: Context, id: Int) = context.getString(id)

/**
 * Returns null for zero or negative timestamps, so unset times show as unknown instead of the
 * epoch start.
 */
private fun DateFormat.formatDate(value: Long) =
    value.takeIf { it > 0L }?.let { format(Date(it)) }

/**
 * Segments of one speaker share a key, whatever spelling of the label they carry.
 */
private fun speakerKey(speech: TimedSpeech): String =
    speakerReferenceIdentity(speech.speaker) ?: speakerIdentity(speech.speaker)

// A segment without a speaker label names nobody.
private fun isNamedSpeaker(key: String): Boolean = key.isNotBlank()
