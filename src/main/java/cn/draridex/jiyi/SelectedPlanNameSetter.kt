/*
 * A callback that stores the given plan name in the shared selected-name state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SelectedPlanNameSetter(
    private val selectedNameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedNameState.value = it
    }
}
