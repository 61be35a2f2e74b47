/*
 * Resets the shared error state to an empty string when invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ClearError(
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        error.value = ""
    }
}
