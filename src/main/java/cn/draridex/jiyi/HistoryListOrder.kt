/*
 * Stabilises row order across refreshes by remembering, per priority group, the key order returned
 * last time and replaying it for rows that are still present.
 */
package cn.draridex.jiyi

internal class HistoryListOrder {
    private var previousGroups = emptyMap<HistoryPriority, List<String>>()

    // Keeps rows that were already shown in a priority group at their previous relative positions.
    fun rows(sorted: List<HistoryMotionRow>): List<HistoryMotionRow> {
        val fixedGroups = sorted.groupBy { it.priority }.mapValues { (_, value) ->
            val rowByKey = value.associateBy { it.key }
            val previous = previousGroups[value.first().priority]
                .orEmpty()
                .filter(rowByKey::containsKey)
            val retained = previous.toHashSet()
            val orderedKeys = previous.iterator()
            // Slots held by retained rows are refilled in their previous order: previous [a,b]
            // with sorted [b,c,a] gives [a,c,b], and the new row c keeps its sorted slot.
            value.map { row ->
                if (row.key in retained) rowByKey.getValue(orderedKeys.next()) else row
            }
        }
        previousGroups = fixedGroups.mapValues { (_, value) -> value.map { it.key } }
        return fixedGroups.values.flatten()
    }
}
