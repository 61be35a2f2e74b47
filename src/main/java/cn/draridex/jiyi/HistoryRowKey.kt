package cn.draridex.jiyi

// Keys each grid row by its history row key.
internal fun historyRowKey(visibleRows: List<HistoryMotionRow>): (Int) -> Any = { index ->
    visibleRows[index].key
}
