/*
 * Turns a record name into an export file name: path-illegal and control characters become
 * underscores, surrounding spaces and trailing dots go, and the base is cut so base, separator and
 * suffix fit 240 UTF-8 bytes.
 */
package cn.draridex.jiyi

internal fun recordingExportName(
    recordName: String,
    suffix: String,
    separator: String = "_",
    fallbackName: String = "",
): String {
    val safeName = recordName
        .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
        .trim()
        .trimEnd('.')
        .ifBlank { fallbackName }
    val suffixBytes = suffix.toByteArray(Charsets.UTF_8).size
    val separatorBytes = separator.toByteArray(Charsets.UTF_8).size
    // Example: suffix "m4a" with "_" leaves 236 bytes for the base.
    val maxBaseBytes = (240 - suffixBytes - separatorBytes).coerceAtLeast(0)
    var usedBytes = 0
    // Truncate on code-point boundaries so the UTF-8 name stays within the byte budget.
    val boundedBase = buildString {
        for (codePoint in safeName.codePoints().toArray()) {
            val character = String(Character.toChars(codePoint))
            val characterBytes = character.toByteArray(Charsets.UTF_8).size
            if (usedBytes + characterBytes > maxBaseBytes) break
            append(character)
            usedBytes += characterBytes
        }
    }
    // An empty base gives the bare suffix with no separator.
    return if (boundedBase.isEmpty()) suffix else "$boundedBase$separator$suffix"
}
