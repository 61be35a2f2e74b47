/*
 * When a DisposableEffect leaves composition, this removes the exact observer it was given from
 * the card's lifecycle.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class CardObserverDisposable(
    private val cardLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        cardLifecycle.removeObserver(observer)
    }
}
