/*
 * Voiceprints of one account: the saved library, enrolment from a record's speakers, and
 * recognition that names anonymous speakers of other records. Records open in an editor are held
 * and skipped by the automatic recognition, which runs whenever the records, the library or the
 * model assets change (RecognitionCollector). User actions run one at a time on the given scope;
 * while one runs its key is in busy, and a failure is shown under the owner "voiceprint".
 */
package cn.draridex.jiyi

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VoiceprintController(
    context: Context,
    private val repository: HistoryRepository,
    private val scope: CoroutineScope
) {
    internal val context: Context = context.applicationContext
    internal val store = VoiceprintStore(this.context, repository.accountOwner)
    internal val mutableLibrary = MutableStateFlow(VoiceprintLibrary())
    val library: StateFlow<VoiceprintLibrary> = mutableLibrary.asStateFlow()
    private val mutableBusy = MutableStateFlow<Set<String>>(emptySet())
    val busy: StateFlow<Set<String>> = mutableBusy.asStateFlow()
    // Record ids held by open editors, with how many holds each has.
    private val holds = mutableMapOf<String, Int>()
    private val held = MutableStateFlow<Set<String>>(emptySet())
    internal val mutex = Mutex()
    // Record id to the signature last tried automatically in this session.
    internal val attempted = mutableMapOf<String, String>()

    init {
        scope.launch {
            mutableLibrary.value = withContext(Dispatchers.IO, ReadStoreCall(this@VoiceprintController))
            combine(repository.records, library, held, VoiceprintModels.ready, CombineState())
                .collect(RecognitionCollector(this@VoiceprintController))
        }
    }

    /**
     * True while the signed-in account is the one this controller's history belongs to.
     */
    internal fun activeOwner(): Boolean =
        AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty() == repository.accountOwner

    /**
     * Depends on the audio and its segmentation, not on speaker names, so naming speakers does not
     * make a record eligible again; a new library revision does.
     */
    internal fun signature(record: HistoryRecord, revision: Long): String =
        "$revision:" + (record.audioPath + record.result.segments.joinToString { "${it.startMs}-${it.endMs}" }).hashCode()

    /**
     * A speaker nobody has named yet still carries a number, as in "Speaker 2".
     */
    internal fun anonymous(speaker: String): Boolean = referenceName(speaker)?.all(Char::isDigit) == true

    /**
     * Returns the function that releases the hold; holds of one record nest.
     */
    fun holdEditing(recordId: String): () -> Unit {
        synchronized(holds) {
            holds[recordId] = (holds[recordId] ?: 0) + 1
            held.value = holds.keys.toSet()
        }
        var released = false
        return {
            synchronized(holds) {
                if (!released) {
                    released = true
                    val count = (holds[recordId] ?: 1) - 1
                    if (count > 0) holds[recordId] = count else holds.remove(recordId)
                    held.value = holds.keys.toSet()
                }
            }
        }
    }

    /**
     * Throws when the stored record is no longer the one the work started from.
     */
    internal suspend fun validateCurrent(record: HistoryRecord) {
        val current = withContext(Dispatchers.IO) {
            repository.refresh()
            repository.records.value.firstOrNull { it.id == record.id }
        }
        if (current != record) throw MeetingEditException(R.string.speaker_edit_changed)
    }

    internal suspend fun apply(record: HistoryRecord, renames: List<SpeakerRename>) {
        val applied = withContext(Dispatchers.IO) { repository.applyVoiceprint(record, renames) }
        if (!applied) throw MeetingEditException(R.string.speaker_edit_changed)
    }

    /**
     * Evidence of the speaker behind label, keyed by label; segments spelling the label another
     * way ("Speaker1" for "Speaker 1") count as the same speaker.
     */
    internal suspend fun evidence(record: HistoryRecord, label: String): Map<String, VoiceprintEvidence> {
        val identity = speakerReferenceIdentity(label)
        val speakers = record.result.segments.map { it.speaker }.distinct().filter { speakerReferenceIdentity(it) == identity }
        val extracted = withContext(Dispatchers.IO) {
            VoiceprintAudio.extract(context, record, speakers.singleOrNull(), VoiceprintModels.ready.value)
        }
        val owned = extracted.filterKeys { speakerReferenceIdentity(it) == identity }.values
        if (owned.isEmpty()) return emptyMap()
        return mapOf(label to VoiceprintEvidence(owned.flatMap { it.vectors }, owned.sumOf { it.durationMs }))
    }

    /**
     * Names the anonymous speakers of record whose voices match a saved profile, each profile at
     * most once, and marks the record done for the library's revision. Returns how many speakers
     * were named. The caller holds mutex.
     */
    internal suspend fun recognizeLocked(record: HistoryRecord, automatic: Boolean): Int {
        val state = withContext(Dispatchers.IO, ReadStoreCall(this))
        if (automatic && !state.enabled) return 0
        validateCurrent(record)
        val evidence = withContext(Dispatchers.IO) {
            VoiceprintAudio.extract(context, record, assets = VoiceprintModels.ready.value)
        }
        val renames = evidence.filterKeys(::anonymous)
            .mapNotNull { (speaker, sample) -> VoiceprintMatching.match(sample.vectors, state.profiles)?.let { speaker to it } }
            .groupBy { (_, match) -> match.profile.id }.values
            .map { matches -> matches.maxBy { (_, match) -> match.score } }
            .map { (speaker, match) -> speakerRename(record.result, speaker, match.profile.name) }
        if (renames.isNotEmpty()) apply(record, renames)
        mutableLibrary.value = withContext(Dispatchers.IO, CompleteRecordCall(this, record, state))
        return renames.size
    }

    /**
     * Saves an edit of record, then enrolls the voices the user asked to remember. Returns the
     * names whose voices could not be enrolled; the edit itself either saves or throws.
     */
    suspend fun saveRevision(
        record: HistoryRecord,
        result: RecordingResult,
        category: RecordingCategory?,
        renames: List<SpeakerRename>,
        enrollments: List<SpeakerEnrollmentRequest>,
        restore: Boolean = false
    ): List<String> = mutex.withLock {
        withContext(Dispatchers.IO) { repository.saveReviewed(record, result, category, renames, restore) }
        val failures = mutableListOf<String>()
        enrollments.forEach { request ->
            try {
                // The saved record carries the new names, so the voices are taken from the record
                // as it was, whose segments still use the source labels.
                val samples = request.sourceLabels.mapNotNull { evidence(record, it)[it] }
                val vectors = samples.flatMap { it.vectors }
                if (vectors.isEmpty() || samples.sumOf { it.durationMs } < 6_000L) throw VoiceprintException(R.string.voiceprint_need_speech)
                mutableLibrary.value = withContext(Dispatchers.IO) { enrollVectors(request, vectors) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                failures += request.name
            }
        }
        failures
    }

    fun saveProfile(record: HistoryRecord, label: String, name: String) =
        run("enroll") { mutex.withLock { EnrollBlock(record, label, name, this)() } }

    fun recognize(record: HistoryRecord) = run("recognize") {
        val named = mutex.withLock { recognizeLocked(record, false) }
        TopToast.show(context.getString(R.string.voiceprint_recognized, named))
    }

    fun rename(profile: VoiceprintProfile, name: String) =
        run("rename") { mutableLibrary.value = withContext(Dispatchers.IO, RenameStoreCall(this, profile.id, name.trim())) }

    fun delete(profile: VoiceprintProfile) =
        run("delete") { mutableLibrary.value = withContext(Dispatchers.IO, DeleteStoreCall(this, profile.id)) }

    fun setEnabled(value: Boolean) =
        run("enabled") { mutableLibrary.value = withContext(Dispatchers.IO, EnabledStoreCall(this, value)) }

    private fun run(key: String, block: suspend () -> Unit) {
        scope.launch {
            mutableBusy.update { it + key }
            try {
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                val detail = when (cause) {
                    is VoiceprintException -> context.getString(cause.resource)
                    is MeetingEditException -> context.getString(cause.messageRes)
                    else -> cause.localizedMessage ?: cause.javaClass.simpleName
                }
                RecorderFeedback.show(RecorderFailure("voiceprint", detail, context.getString(R.string.voiceprint_failed)))
            } finally {
                mutableBusy.update { it - key }
            }
        }
    }
}
