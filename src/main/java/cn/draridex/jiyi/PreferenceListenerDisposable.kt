/*
 * Unregisters a SharedPreferences change listener when the owning Compose DisposableEffect leaves
 * composition or restarts, so that listener stops getting change callbacks.
 */
package cn.draridex.jiyi

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val cloud: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        cloud.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
