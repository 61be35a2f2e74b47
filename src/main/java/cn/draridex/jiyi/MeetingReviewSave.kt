/*
 * Builds edited copies of a HistoryRecord. withReview applies a reviewed result and speaker
 * renames but keeps the first pre-edit content as the original. withOriginalContent restores that
 * original and clears it.
 */
package cn.draridex.jiyi

fun HistoryRecord.withReview(
    result: RecordingResult,
    category: RecordingCategory?,
    renames: List<SpeakerRename>,
): HistoryRecord {
    // An existing original is kept. Otherwise the current result becomes the original only if the
    // new result differs, so a save that changes nothing records no original.
    val originalResult = this.originalResult ?: this.result.takeUnless { it == result }
    // Renames are applied to every stored minutes version. When any versions exist, the
    // minutesLanguage entry is replaced by the reviewed result.
    val nextVersions = minutesVersions.mapValues { (_, version) ->
        val versionResult = renames.fold(version.result) { value, rename -> rename.apply(value) }
        val versionOriginal = version.originalResult ?: version.result.takeUnless { it == versionResult }
        version.copy(result = versionResult, originalResult = versionOriginal)
    }.let { versions ->
        if (versions.isEmpty()) versions else versions + (minutesLanguage to MinutesVersion(result, originalResult))
    }
    // Subtitle renames use transforms built from the pre-review result. The subtitle is kept as
    // its original only when the record now has an original result.
    return copy(
        result = result,
        originalResult = originalResult,
        category = category ?: this.category,
        minutesVersions = nextVersions,
        customSubtitle = customSubtitle?.let { text ->
            renames.fold(text) { value, rename -> rename.textTransform(this.result)(value) }
        },
        originalCustomSubtitle = originalCustomSubtitle ?: customSubtitle.takeIf { originalResult != null },
    )
}

fun HistoryRecord.withOriginalContent(category: RecordingCategory? = null): HistoryRecord {
    // A record with no original result is returned unchanged.
    val restored = originalResult ?: return this
    // Each version reverts to its original, or to its result when it has none. Its original is
    // then cleared.
    val versions = minutesVersions.mapValues { (_, version) ->
        MinutesVersion(version.originalResult ?: version.result)
    }.let { restoredVersions ->
        if (restoredVersions.isEmpty()) {
            restoredVersions
        } else {
            restoredVersions + (minutesLanguage to MinutesVersion(restored))
        }
    }
    return copy(
        result = restored,
        originalResult = null,
        category = category ?: this.category,
        minutesVersions = versions,
        customSubtitle = originalCustomSubtitle ?: customSubtitle,
        originalCustomSubtitle = null,
    )
}
