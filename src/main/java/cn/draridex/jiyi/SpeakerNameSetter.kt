/*
 * Callback that stores the given speaker string in editingSpeaker, overwriting any current value.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

class SpeakerNameSetter(private val editingSpeaker: MutableState<String?>) : (String) -> Unit {
    override fun invoke(
        speaker: String,
    ) {
        editingSpeaker.value = speaker
    }
}
