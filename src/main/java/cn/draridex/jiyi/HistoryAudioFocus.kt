/*
 * Row index for an audio path; pending rows win over records, -1 if none.
 */
package cn.draridex.jiyi

internal fun historyAudioFocusIndex(rows: List<HistoryMotionRow>, path: String): Int {
    rows.indexOfFirst { it.pending?.path == path }.takeIf { it >= 0 }?.let { return it }
    return rows.indexOfFirst { it.record?.audioPath == path }
}
