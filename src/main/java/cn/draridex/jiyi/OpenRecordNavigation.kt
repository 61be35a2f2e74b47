/*
 * Callback that takes a record id and stores the navigation state returned by openRecord.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenRecordNavigation(
    private val navigation: MutableState<RecorderNavigation>
) : (String) -> Unit {
    override fun invoke(it: String) {
        navigation.value = navigation.value.openRecord(it)
    }
}
