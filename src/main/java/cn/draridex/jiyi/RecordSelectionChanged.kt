/*
 * Adds or removes this record's id in the selection set, so checking the same record twice still
 * leaves its id there once.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RecordSelectionChanged(private val record: HistoryRecord, private val selectedRecords: MutableState<Set<String>>) : (Boolean) -> Unit { override fun invoke(checked: Boolean) { selectedRecords.value = if (checked) selectedRecords.value + record.id else selectedRecords.value - record.id }
}
