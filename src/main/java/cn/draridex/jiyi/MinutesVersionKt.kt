/*
 * Switches a record to another language's minutes, first filing the current results under the
 * current language; if both languages match, the new version wins.
 */
package cn.draridex.jiyi

fun HistoryRecord.withMinutesVersion(
    language: String,
    version: MinutesVersion
): HistoryRecord = copy(
    result = version.result,
    originalResult = version.originalResult,
    minutesLanguage = language,
    minutesVersions = minutesVersions + (minutesLanguage to MinutesVersion(result, originalResult)) + (language to version)
)
