/*
 * Compose effect cleanup that, on dispose, passes false to whichever callback the held State
 * contains at that moment.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class AuthFlowDisposable(
    private val authFlowChangedState: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        authFlowChangedState.value(false)
    }

}
