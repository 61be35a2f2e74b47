/*
 * Removes the given observer from the owner's lifecycle when the surrounding Compose
 * DisposableEffect is disposed, ending that lifecycle registration.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CheckoutOnDisposeResult(
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
