/*
 * A factory that returns a new nullable Long Compose state, starting at null, on each call.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HeatmapDayState : () -> MutableState<Long?> {

    override fun invoke(): MutableState<Long?> {
        return mutableStateOf<Long?>(null)
    }
}
