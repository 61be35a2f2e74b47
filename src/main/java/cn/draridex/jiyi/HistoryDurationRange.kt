/*
 * Sorts a recording duration, given in milliseconds, into one of four minute bands by checking
 * each band's lower bound.
 */
package cn.draridex.jiyi

/**
 * The four recording-duration buckets a recording can fall into.
 * Each range covers a band of minutes: from the lower bound up to (but not including) the upper
 * bound. The final bucket has no upper bound — it covers everything from 120 minutes onward.
 */
enum class HistoryDurationRange(
    val fromMinutes: Int,
    val untilMinutes: Int?,
) {
    SHORT(fromMinutes = 0, untilMinutes = 5),
    MEDIUM(fromMinutes = 5, untilMinutes = 30),
    LONG(fromMinutes = 30, untilMinutes = 120),
    EXTENDED(fromMinutes = 120, untilMinutes = null);

    companion object {
        /** Returns the last range whose lower bound the duration reaches; throws if none does. */
        fun forDuration(milliseconds: Long): HistoryDurationRange {
            // Each lower bound is converted to milliseconds and the last match in declaration
            // order wins, so entries must stay in ascending fromMinutes order; untilMinutes is not
            // consulted. Example: 420_000 ms (7 minutes) reaches SHORT (0) and MEDIUM (300_000)
            // but not LONG (1_800_000), giving MEDIUM.
            return entries.last { milliseconds >= it.fromMinutes * 60_000L }
        }
    }
}
