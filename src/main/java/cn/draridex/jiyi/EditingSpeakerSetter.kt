/*
 * Adapts a String callback so each speaker is forwarded, along with the editing-speaker state, to
 * HistoryScreenLambdas.invokeLambda2.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class EditingSpeakerSetter(private val editingSpeaker: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(speaker: String) {
        HistoryScreenLambdas.invokeLambda2(editingSpeaker, speaker)
    }
}
