/*
 * Returned from a DisposableEffect so that leaving composition unregisters the given listener from
 * the same SharedPreferences it was registered on.
 */
package cn.draridex.jiyi

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

private class PreferenceListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
