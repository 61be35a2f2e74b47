/*
 * DisposableEffect result that closes the model's discovery on disposal, but only if showDiscovery
 * was true when built.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult

class CloseDiscoveryOnDispose(private val showDiscovery: Boolean, private val model: RecordingCardModel) : DisposableEffectResult { override fun dispose() { if
                (showDiscovery) model.closeDiscovery() } }
