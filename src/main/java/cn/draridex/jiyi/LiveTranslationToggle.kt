/*
 * Hides live translation when it is shown; otherwise asks for live activation with true.
 */
package cn.draridex.jiyi

private class LiveTranslationToggle(
    private val showLiveText: Boolean, private val requestLiveActivation: (Boolean) -> Unit,
    private val showTranslation: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Captions are left as they are when translation is hidden.
        if (showLiveText && showTranslation.value) showTranslation.value = false
        else requestLiveActivation(true)
    }
}
