/*
 * History layout modes with string labels; unknown or null names decode to LIST.
 */
package cn.draridex.jiyi

enum class HistoryDisplay(val label: Int) {
    LIST(R.string.history_display_list),
    GRID(R.string.history_display_grid);

    companion object {
        fun valueOrDefault(value: String?) = entries.firstOrNull { it.name == value } ?: LIST
    }
}
