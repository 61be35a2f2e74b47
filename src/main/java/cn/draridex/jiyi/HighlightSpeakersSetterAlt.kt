/*
 * Behaves like HighlightSpeakersSetter: each Boolean is forwarded, along with the held
 * highlight-speakers state, to invokeLambda22.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class HighlightSpeakersSetterAlt(private val highlightSpeakers: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        HistoryScreenLambdas.invokeLambda22(highlightSpeakers, value)
    }
}
