/*
 * Callback that writes the given id into the shared review record id state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ReviewRecordIdSetter(
    private val reviewRecordId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        reviewRecordId.value = it
    }
}
