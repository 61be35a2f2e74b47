/*
 * Callback that writes each Boolean it receives into the shared consent state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ConsentChangedHandler(private val consentState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        consentState.value = value
    }
}
