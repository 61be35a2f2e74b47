/*
 * Stores the given delete action in confirmDeleteState, replacing any action already held there.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteHandler(
    private val confirmDeleteState: MutableState<(() -> Unit)?>,
) : Function1<(() -> Unit), Unit> {
    override fun invoke(it: (() -> Unit)) {
        confirmDeleteState.value = it
    }
}
