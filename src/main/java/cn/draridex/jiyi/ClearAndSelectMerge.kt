/*
 * Clears both the from and to text states to empty strings, then switches the mode state to
 * "merge".
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ClearAndSelectMerge(
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val mode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        from.value = ""
        to.value = ""
        mode.value = "merge"
    }
}
