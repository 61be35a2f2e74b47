/*
 * Stores edited name text in shared state, keeping only its first 60 characters.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class NameInputChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value.take(60)
    }
}
