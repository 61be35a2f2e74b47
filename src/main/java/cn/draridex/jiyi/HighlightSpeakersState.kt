/*
 * Creates a new boolean Compose state that starts as false, each time it is called.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HighlightSpeakersState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
