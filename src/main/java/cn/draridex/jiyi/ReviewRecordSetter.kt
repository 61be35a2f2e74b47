/*
 * Callback that stores the given record id as the one under review in shared state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ReviewRecordSetter(private val reviewRecordId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(recordId: String) {
        reviewRecordId.value = recordId
    }
}
