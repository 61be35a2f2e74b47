/*
 * A factory that returns a new boolean Compose state, starting true, on each call.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HistoryControlsVisibleState : () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(true)
    }
}
