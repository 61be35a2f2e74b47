/*
 * Matches files whose name equals the record name or ends with a dash and that name, so "x-a.mp3"
 * matches "a.mp3".
 */
package cn.draridex.jiyi

import java.io.File

internal class AudioFileMatcher(private val record: HistoryRecord) : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.name == record.name || file.name.endsWith("-${record.name}")
}
