/*
 * Orders recordings by session, highest first, because second is passed to compareValues before
 * first.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyRecording

class ImportSessionComparator<T> : Comparator<LegacyRecording> { override fun compare(first: LegacyRecording, second: LegacyRecording): Int = compareValues(second.session, first.session) }
