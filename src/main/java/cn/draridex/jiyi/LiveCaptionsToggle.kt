/*
 * Turns live captions off, or else asks for live activation.
 */
package cn.draridex.jiyi

private class LiveCaptionsToggle(
    private val showLiveText: Boolean, private val requestLiveActivation: (Boolean) -> Unit,
    private val showCaptions: androidx.compose.runtime.MutableState<Boolean>,
    private val showTranslation: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Hiding captions also hides translation. Otherwise activation is requested with false,
        // including when live text is hidden although showCaptions is true.
        if (showLiveText && showCaptions.value) { showCaptions.value = false; showTranslation.value = false }
        else requestLiveActivation(false)
    }
}
