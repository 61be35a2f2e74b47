/*
 * Updates the automatic-processing flag in the UI state, then stores it in preferences.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AutoProcessChangeAction(
    private val prefs: NotebookPreferences,
    private val automatic: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(isAutomatic: Boolean) {
        setAutomatic(automatic, isAutomatic)
        prefs.autoProcess = isAutomatic
    }
}
