/*
 * Toggles captions: when they are showing, captions and translation are both switched off here;
 * when hidden, nothing is set and requestLiveActivation is called with false instead.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class CaptionsToggle(
    private val requestLiveActivation: (Boolean) -> Unit,
    private val showCaptions: MutableState<Boolean>,
    private val showTranslation: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        if (showCaptions.value) {
            showCaptions.value = false
            // Clearing translation as well means it is not left on once captions are hidden.
            showTranslation.value = false
        } else {
            requestLiveActivation(false)
        }
    }

}
