/*
 * Orders history records newest first by comparing the second record's createdAt against the
 * first's.
 */
package cn.draridex.jiyi

private class CreatedAtDescendingComparator<T> : Comparator<HistoryRecord> {
    override fun compare(first: HistoryRecord, second: HistoryRecord): Int =
        second.createdAt.compareTo(first.createdAt)
}
