/*
 * Effect cleanup that removes the lifecycle observer from the card's lifecycle and then sets the
 * card model's appForeground flag to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class CardLifecycleDisposable(
    private val cardLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val cardModel: RecordingCardModel
) : DisposableEffectResult {

    override fun dispose() {
        cardLifecycle.removeObserver(observer)
        cardModel.appForeground = false
    }
}
