/*
 * Collects each non-blank transcript of a history record (main result, original result and every
 * minutes version's pair) as migration sources, then writes new speaker personalities back into
 * the results that match a source. Sources and results are matched only by signature, so a result
 * whose transcript or language changed since collection is left alone. The write-back succeeds
 * only when every matching result still holds its snapshot personalities or already holds the new
 * ones. The original language is guessed from the first speaker label after timestamps are
 * stripped.
 */
package cn.draridex.jiyi

import android.content.Context
import org.json.JSONObject

internal fun HistoryRecord.personalitySources(originalLanguage: String): List<PersonalityMigrationSource> = buildList {
    fun add(result: RecordingResult?, language: String) {
        // A blank language falls back to originalLanguage, so a blank-keyed minutes version signs
        // like that language.
        if (result != null && result.transcript.isNotBlank()) add(PersonalityMigrationSource(id, language.ifBlank { originalLanguage }, result, this@personalitySources))
    }
    add(result, minutesLanguage)
    add(originalResult, minutesLanguage)
    minutesVersions.forEach { (language, version) -> add(version.result, language); add(version.originalResult, language) }
}.distinctBy(PersonalityMigrationSource::signature)

// Returns null unless some matching result took the new personalities and none had been edited since the snapshot.
internal fun HistoryRecord.withPersonalities(
    source: PersonalityMigrationSource,
    items: List<SpeakerPersonality>,
    originalLanguage: String,
): HistoryRecord? {
    var skipped = false
    var saved = false
    fun RecordingResult?.apply(expected: RecordingResult?, language: String): RecordingResult? {
        // Results with another signature come back unchanged and set neither flag.
        if (this == null || PersonalityMigrationSource(this@withPersonalities.id, language.ifBlank { originalLanguage }, this).signature != source.signature) return this
        // Without a snapshot entry, the source's own personalities are the baseline; a result
        // already holding items counts as saved, making reruns idempotent.
        if (speakerPersonalities == (expected ?: source.result).speakerPersonalities || speakerPersonalities == items) { saved = true; return copy(speakerPersonalities = items) }
        skipped = true
        return this
    }
    val snapshotSource = source.snapshot
    val migratedResult = checkNotNull(result.apply(snapshotSource?.result, minutesLanguage))
    val migratedOriginal = originalResult.apply(snapshotSource?.originalResult, minutesLanguage)
    val migratedVersions = minutesVersions.mapValues { (language, version) ->
        val base = snapshotSource?.minutesVersions?.get(language)
        version.copy(result = checkNotNull(version.result.apply(base?.result, language)), originalResult = version.originalResult.apply(base?.originalResult, language))
    }
    val changed = copy(result = migratedResult, originalResult = migratedOriginal, minutesVersions = migratedVersions)
    // If one matching result took the items but another was edited, skipped wins and nothing is
    // returned.
    return changed.takeIf { saved && !skipped }
}

internal fun personalityOriginalLanguage(context: Context, record: HistoryRecord): String {
    val speakerLabel = personalitySpeakerLabels(
        (record.minutesVersions[""]?.result ?: record.result).transcript,
    ).firstOrNull().orEmpty()
    val patterns = context.assets.open("speaker-label-languages.json").bufferedReader().use { JSONObject(it.readText()) }
    val matches = AppLanguages.entries.filter { speakerLabel.startsWith(patterns.getString(it.tag), ignoreCase = true) }
    // zh-CN is preferred when several prefixes match; no match falls back to the app's result
    // language.
    return matches.firstOrNull { it.tag == "zh-CN" }?.tag ?: matches.firstOrNull()?.tag ?: AppLanguage.resultLanguage(context)
}

internal fun personalitySpeakerLabels(transcript: String): List<String> =
    speakerLabels(transcript.replace(Regex("""(?m)^\s*\[\d{1,2}:\d{2}(?::\d{2})?\]\s*"""), "")).map(String::trim)
