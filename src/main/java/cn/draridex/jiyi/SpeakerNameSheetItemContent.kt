/*
 * Draws one suggestion row, marked selected when it equals the current name, with a click handler
 * remembered per row.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SpeakerNameSheetItemContent(
    private val items: List<String>,
    private val nameState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(optionIndex: Int) {
        val option = items[optionIndex]
        // Keyed on the option so that a reused slot showing a different suggestion gets a new
        // handler; savingState is read at click time.
        val onClick = remember(nameState, option) { SpeakerNameSheetPickOption(option, savingState, nameState) }
        RecorderPickerChoice(option, "", nameState.value == option, onClick)
    }
}
