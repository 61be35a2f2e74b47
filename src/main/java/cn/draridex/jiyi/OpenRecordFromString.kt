/*
 * Callback that opens a record by id, replacing the navigation state with the result of
 * openRecord.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenRecordFromString(private val navigation: MutableState<RecorderNavigation>) : (String) -> Unit {
    override fun invoke(id: String) {
        navigation.value = navigation.value.openRecord(id)
    }
}
