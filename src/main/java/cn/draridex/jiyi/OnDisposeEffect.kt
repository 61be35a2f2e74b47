/*
 * Adapts a plain callback into a DisposableEffectResult, running it on dispose.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult

private class OnDisposeEffect(
    private val onDispose: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onDispose()
    }
}
