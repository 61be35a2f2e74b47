/*
 * Adapts a Boolean callback so each value is forwarded, along with the highlight-speakers state,
 * to HistoryScreenLambdas.invokeLambda22.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class HighlightSpeakersSetter(private val highlightSpeakers: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        HistoryScreenLambdas.invokeLambda22(highlightSpeakers, value)
    }
}
