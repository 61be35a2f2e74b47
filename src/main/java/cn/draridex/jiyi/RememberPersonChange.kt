/*
 * Copies each new checked value into the shared rememberPerson state, which SaveClick reads when
 * saving.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RememberPersonChange(
    private val rememberPerson: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        rememberPerson.value = checked
    }
}
