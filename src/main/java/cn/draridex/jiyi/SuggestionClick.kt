/*
 * Fills the shared name with the chosen suggestion, ignoring clicks while a save is in progress.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SuggestionClick(
    private val option: String,
    private val saving: MutableState<Boolean>,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!saving.value) name.value = option
    }
}
