/*
 * When invoked, it writes the string it receives into the held state, replacing the previous value
 * so observers see the change.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SetSelectedNameAction(private val selectedName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedName.value = it
    }
}
