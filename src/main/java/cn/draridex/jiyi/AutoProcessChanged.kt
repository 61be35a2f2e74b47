/*
 * Mirrors the auto-process toggle into Compose state first, then persists the same value through
 * the preferences.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class AutoProcessChanged(private val prefs: NotebookPreferences, private val automatic: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(value: Boolean) { automatic.value = value; prefs.setAutoProcess(value) }
}
