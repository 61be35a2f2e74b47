/*
 * Sorts recordings by session from highest to lowest, passing second before first to
 * compareValues.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyRecording

class RefreshSessionComparator<T> : Comparator<LegacyRecording> { override fun compare(first: LegacyRecording, second: LegacyRecording): Int = compareValues(second.session, first.session) }
