/*
 * Turns translation off directly when it is showing. Otherwise it calls requestLiveActivation with
 * true rather than setting showTranslation itself.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class TranslationToggle(
    private val requestLiveActivation: (Boolean) -> Unit,
    private val showTranslation: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() = if (showTranslation.value) {
        showTranslation.value = false
    } else {
        requestLiveActivation(true)
    }

}
