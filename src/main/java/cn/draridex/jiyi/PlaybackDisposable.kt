package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Detaches the lifecycle observer and releases the player when the dialog leaves composition.
class PlaybackDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: RecordingPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer before closing keeps lifecycle callbacks from reaching a closed
        // player.
        lifecycle.removeObserver(observer)
        player.close()
    }
}
