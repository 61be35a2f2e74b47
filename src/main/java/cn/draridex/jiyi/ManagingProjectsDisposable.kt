/*
 * Effect cleanup that reports managing projects as false whenever its effect is disposed.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult

private class ManagingProjectsDisposable(
    private val onManagingProjectsChanged: (Boolean) -> Unit
) : DisposableEffectResult {

    override fun dispose() {
        onManagingProjectsChanged(false)
    }
}
