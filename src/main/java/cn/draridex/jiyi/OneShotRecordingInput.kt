/*
 * Tracks whether the phone microphone is chosen for the next capture and exposes the choice as a
 * read-only StateFlow.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds a temporary phone-microphone override that resets once capture is confirmed or the connection changes.*/
class OneShotRecordingInput {
    private val selectedPhone = MutableStateFlow(false)
    val phoneOverride: StateFlow<Boolean> = selectedPhone.asStateFlow()

    fun selectPhone(selected: Boolean) { selectedPhone.value = selected }

    fun phoneCaptureConfirmed(isRecording: Boolean, builtInMicrophone: Boolean) {
        // Both conditions must hold, so recording from another input keeps the override.
        if (isRecording && builtInMicrophone) selectedPhone.value = false
    }

    fun connectionChanged() {
        selectedPhone.value = false
    }
}
