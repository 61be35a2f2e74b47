/*
 * Writes the given flag into the shared highlightSpeakers state, so everything that reads it
 * recomposes.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class HighlightSpeakersToggle(
    private val highlightSpeakers: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(
        enabled: Boolean
    ) {
        highlightSpeakers.value = enabled
    }
}
