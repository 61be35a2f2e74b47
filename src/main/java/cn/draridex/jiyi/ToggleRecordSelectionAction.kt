/*
 * Adds a record ID to the selected set or removes it from that set, depending on the checkbox
 * state it is given.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ToggleRecordSelectionAction(
    private val selectedRecords: MutableState<Set<String>>,
) : (String, Boolean) -> Unit {
    override fun invoke(
        id: String,
        selected: Boolean,
    ) {
        // A new set is built each time rather than changed in place. Set rules make repeats
        // harmless: adding "a" to {a,b} or removing "c" from it gives back {a,b}.
        setSelectedRecords(
            selectedRecords,
            if (selected) {
                selectedRecordsOf(selectedRecords) + id
            } else {
                selectedRecordsOf(selectedRecords) - id
            },
        )
    }
}
