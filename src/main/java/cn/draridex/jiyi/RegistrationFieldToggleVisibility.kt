/*
 * Flips a shared visibility flag on each call, so it can serve as a click callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RegistrationFieldToggleVisibility(private val visible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { visible.value = !visible.value }
}
