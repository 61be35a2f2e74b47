/*
 * Acts as a DisposableEffect body: it calls RecorderFeedback.dialogOpened on entering composition
 * and the matching dialogClosed when the effect is disposed.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private object DialogLifecycleEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        RecorderFeedback.dialogOpened()
        return scope.onDispose { RecorderFeedback.dialogClosed() }
    }
}
