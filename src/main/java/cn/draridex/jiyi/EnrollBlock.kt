/*
 * Renames a speaker in a history record and enrolls that speaker's voice vectors in the store.
 * Before enrolling, it rejects all-digit names, less than six seconds of speech, and vectors that
 * stray from their centroid.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EnrollBlock(
    private val record: HistoryRecord,
    private val speaker: String,
    private val name: String,
    private val controller: VoiceprintController,
) {
    suspend operator fun invoke() {
        val result = cn.draridex.jiyi.speakerRename(record.result, speaker, name.trim())
        // Runs on the renamed result. all() is true on an empty name, so an empty name is rejected
        // too.
        if (result.name.all(Char::isDigit)) throw MeetingEditException(R.string.editor_name_rule)
        controller.validateCurrent(record)
        val evidence = controller.evidence(record, speaker)[speaker]
        // Values are milliseconds, so 5,999 ms of evidence fails.
        if (evidence == null || evidence.durationMs < 6_000L) {
            throw VoiceprintException(R.string.voiceprint_need_speech)
        }
        // A single vector skips this check.
        if (evidence.vectors.size > 1) {
            val center = VoiceprintMatching.centroid(evidence.vectors)
            // Each vector must reach cosine 0.45 to the shared centroid.
            if (evidence.vectors.any { vector ->
                    VoiceprintMatching.cosine(vector, center) < 0.45f
                }
            ) {
                throw VoiceprintException(R.string.voiceprint_mixed_speech)
            }
        }
        // Runs again after evidence gathering and before anything is written.
        controller.validateCurrent(record)
        val library = withContext(Dispatchers.IO) {
            controller.store.enroll(result.name, evidence.vectors)
        }
        controller.apply(record, listOf(result))
        controller.mutableLibrary.value = library
        TopToast.show(controller.context.getString(R.string.voiceprint_saved))
    }
}
