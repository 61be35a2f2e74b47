/*
 * Callback that writes the chosen speaker into editingSpeaker, replacing any earlier value.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

class PlaybackSpeakerSetter(private val editingSpeaker: MutableState<String?>) : (String) -> Unit {
    override fun invoke(
        speaker: String,
    ) {
        editingSpeaker.value = speaker
    }
}
