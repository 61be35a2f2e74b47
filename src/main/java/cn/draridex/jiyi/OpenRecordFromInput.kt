/*
 * Callback that navigates to the record with the given id by updating the shared navigation state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenRecordFromInput(private val navigation: MutableState<RecorderNavigation>) : (String) -> Unit {
    override fun invoke(id: String) {
        navigation.value = navigation.value.openRecord(id)
    }
}
