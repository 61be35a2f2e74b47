/*
 * Moves every selected record id into the destination project, then empties the selection so none
 * of the moved records stay checked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class MoveRecordsAction(private val model: RecorderViewModel, private val selectedRecords: MutableState<Set<String>>, private val destination: MutableState<String>) : () -> Unit { override fun invoke() { model.historyRepository.moveToProject(selectedRecords.value, destination.value); selectedRecords.value = emptySet() }
}
