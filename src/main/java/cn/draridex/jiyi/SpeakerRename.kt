/*
 * Checks a rename of one speaker label and applies it to a recording result. The constructor
 * rejects names that break the allowed pattern and labels that referenceName cannot parse. apply
 * rewrites meeting text with textTransform, then merges speaker summaries and personalities under
 * the new name's identity, and rebuilds tasks when there are any.
 */
package cn.draridex.jiyi

data class SpeakerRename(val label: String, val name: String) {
    init {
        // Requires 1 to 30 characters: the first is a letter, mark, digit, underscore or hyphen,
        // and later ones may also be a space, period, middle dot or apostrophe.
        if (!name.matches(Regex("[\\p{L}\\p{M}\\p{N}_-][\\p{L}\\p{M}\\p{N} .·'_-]{0,29}"))) {
            throw MeetingEditException(R.string.editor_name_rule)
        }
        if (referenceName(label) == null) throw MeetingEditException(R.string.editor_speaker_label_invalid)
    }

    internal fun textTransform(result: RecordingResult): (String) -> String {
        val replacementIdentity = checkNotNull(speakerReferenceIdentity(label))
        // Removes names with the same identity and puts longer names first, so the alternation
        // matches a full name before a shorter prefix of it.
        val names = (speakerLabels(result).mapNotNull(::referenceName) + checkNotNull(referenceName(label)))
            .distinctBy(::nameIdentity).sortedByDescending { target -> target.length }
        // The lookarounds stop matches inside a longer word, but Han characters are left out of
        // that word class, so mentions inside Chinese text still match.
        val speakerToken = "(?iu)(?<![\\p{L}\\p{M}\\p{N}_·'\\-&&[^\\p{IsHan}]])($speakerWordPattern)[\\t ]*(${
            names.joinToString("|") { text ->
                flexible(text)
            }
        })(?![\\p{L}\\p{M}\\p{N}_·'\\-&&[^\\p{IsHan}]])".toRegex()
        return { text -> replaceSpeakerMentions(text, replacementIdentity, speakerToken, name) }
    }

    internal fun apply(result: RecordingResult): RecordingResult {
        val mapped = mapMeetingText(result, textTransform(result))
        val identity = nameIdentity(name)
        val renamed = mapped.copy(
            speakerSummaries = mapped.speakerSummaries.combineSpeakerEntries(
                identity,
                SpeakerSummary::speaker,
                SpeakerSummary::summary,
                { summary, overview -> summary.copy(summary = overview) }
            ),
            speakerPersonalities = mapped.speakerPersonalities.combineSpeakerEntries(
                identity,
                SpeakerPersonality::speaker,
                SpeakerPersonality::analysis,
                { personality, text -> personality.copy(analysis = text) }
            )
        )
        return if (renamed.tasks.isEmpty()) renamed else renamed.withTasks(renamed.tasks)
    }

    companion object {
        /**
         * Escapes each character of the name's identity form and allows tabs or spaces between
         * them, so "AB" also matches "A B".
         */
        private fun flexible(text: String) = nameIdentity(text).map { char -> Regex.escape(char.toString()) }
            .joinToString("[\\t ]*")
    }
}

/**
 * Renames label in result. A name that is itself a label of the result, as when one speaker is
 * merged into another, stands for that label's name, so "Speaker 2" gives the name "2".
 */
fun speakerRename(result: RecordingResult, label: String, name: String): SpeakerRename {
    val target = name.trim()
    val merged = speakerLabels(result).firstOrNull { speakerIdentity(it) == speakerIdentity(target) }
    return SpeakerRename(label, merged?.let(::referenceName) ?: target)
}

/**
 * Rewrites every mention whose name has the given identity as the speaker word followed by name;
 * other speakers' mentions stay as they are.
 */
private fun replaceSpeakerMentions(text: String, identity: String, token: Regex, name: String): String =
    token.replace(text) { match ->
        if (nameIdentity(match.groupValues[2]) == identity) "${match.groupValues[1]} $name" else match.value
    }

/**
 * Entries whose speaker now has the given identity become one entry, the first, holding their
 * texts one per line; the others keep their place.
 */
private fun <T> List<T>.combineSpeakerEntries(
    identity: String,
    speaker: (T) -> String,
    text: (T) -> String,
    withText: (T, String) -> T,
): List<T> {
    val same = filter { (speakerReferenceIdentity(speaker(it)) ?: nameIdentity(speaker(it))) == identity }
    if (same.size < 2) return this
    val combined = withText(same.first(), same.map(text).filter { it.isNotBlank() }.distinct().joinToString("\n"))
    return mapNotNull { entry -> if (entry === same.first()) combined else entry.takeUnless { it in same } }
}
