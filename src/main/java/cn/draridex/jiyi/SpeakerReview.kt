/*
 * Maps speaker labels through a list of renames and uses the result to pick enrollment sources, a
 * preview clip and a total enrollment duration. Labels are compared only by
 * speakerReferenceIdentity, so a rename reaches every source label sharing that identity.
 * Enrollment requests group remembered original labels by renamed identity and keep only groups
 * still present in the draft.
 */
package cn.draridex.jiyi

internal fun reviewedSpeakerLabel(source: String, renames: List<SpeakerRename>): String {
    var label = source
    // Renames apply in list order against the already-updated label, so a later rename can match a
    // label produced by an earlier one.
    renames.forEach { rename ->
        if (speakerReferenceIdentity(label) == speakerReferenceIdentity(rename.label)) {
            val oldName = checkNotNull(referenceName(label))
            // Only the trailing name is replaced; the prefix before it is trimmed and joined to
            // the new name with one space.
            label = label.dropLast(oldName.length).trimEnd() + " " + rename.name
        }
    }
    return label
}

internal fun reviewSpeakerSources(
    original: RecordingResult,
    renames: List<SpeakerRename>,
    label: String
): List<String> = speakerLabels(original).filter {
    speakerReferenceIdentity(reviewedSpeakerLabel(it, renames)) == speakerReferenceIdentity(label)
}

internal fun reviewEnrollmentRequests(
    original: RecordingResult,
    draft: RecordingResult,
    renames: List<SpeakerRename>,
    remembered: Set<String>
): List<SpeakerEnrollmentRequest> {
    val reviewedIdentities = speakerLabels(draft).mapNotNull(::speakerReferenceIdentity).toSet()
    return speakerLabels(original)
        .filter { speakerReferenceIdentity(it) in remembered }
        .groupBy { speakerReferenceIdentity(reviewedSpeakerLabel(it, renames)) }
        .filterKeys { it in reviewedIdentities }
        .values
        .map { sources ->
            val reviewed = reviewedSpeakerLabel(sources.first(), renames)
            // Each label in a group shares one renamed identity, so the first label supplies the
            // name for the whole group.
            SpeakerEnrollmentRequest(sources, checkNotNull(referenceName(reviewed)))
        }
}

internal fun speakerPreviewRange(record: HistoryRecord, sources: List<String>): SpeakerPreviewRange? {
    val identities = sources.mapNotNull(::speakerReferenceIdentity).toSet()
    // Segments with a negative start or no positive length are ignored both as targets and as
    // overlapping speakers.
    val speechSegments = record.result.segments.filter { it.startMs >= 0 && it.endMs > it.startMs }
    return speechSegments
        .filter { speakerReferenceIdentity(it.speaker) in identities }
        .flatMap { speaker ->
            var pieces = listOf(
                speaker.startMs to minOf(
                    speaker.endMs,
                    record.audioDurationMs?.takeIf { it >= 0 }
                        ?: record.durationMs?.takeIf { it >= 0 }
                        ?: Long.MAX_VALUE
                )
            )
            // Cut out the parts where another speaker talks over this one
            speechSegments.filter {
                speakerReferenceIdentity(it.speaker) !in identities &&
                    it.startMs < speaker.endMs && it.endMs > speaker.startMs
            }.forEach { other ->
                pieces = pieces.flatMap { (start, end) ->
                    buildList {
                        // For example, piece 0–8000 overlapped by another speaker at 2000–3000
                        // splits into 0–2000 and 3000–8000.
                        if (other.startMs > start) add(start to minOf(end, other.startMs))
                        if (other.endMs < end) add(maxOf(start, other.endMs) to end)
                    }
                }
            }
            // Pieces under 250 ms are dropped and the rest capped at 10 s; the longest capped
            // range wins, or null if none remain.
            pieces.filter { it.second - it.first >= 250L }.map { (start, end) ->
                SpeakerPreviewRange(start, minOf(end, start + 10_000L))
            }
        }
        .maxByOrNull { it.endMs - it.startMs }
}

internal fun speakerEnrollmentDuration(record: HistoryRecord, sources: List<String>): Long {
    val identities = sources.mapNotNull(::speakerReferenceIdentity).toSet()
    // Sums matching voiceprint windows rather than raw segments.
    return voiceprintWindows(record.result.segments, 0).filter {
        speakerReferenceIdentity(it.speaker) in identities
    }.sumOf { it.endMs - it.startMs }
}
