/*
 * Section headers for the history list: by day, by duration range, by indexed name label, or
 * unknown under a sort order.
 */
package cn.draridex.jiyi

import java.time.LocalDate

internal sealed interface HistorySection {
    data class Day(val date: LocalDate) : HistorySection
    data class Duration(val range: HistoryDurationRange) : HistorySection
    data class Name(val index: Int, val label: String) : HistorySection
    data class Unknown(val order: HistorySort) : HistorySection
}
