/*
 * Callback that stores each string it receives in editingSpeaker, replacing whatever value was
 * there before.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class EditingSpeakerChanged(private val editingSpeaker: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        editingSpeaker.value = it
    }
}
