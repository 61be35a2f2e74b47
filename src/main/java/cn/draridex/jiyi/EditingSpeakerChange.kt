/*
 * Stores the given string in the shared editingSpeaker state each time it is invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class EditingSpeakerChange(
    private val editingSpeaker: MutableState<String>
) : (String) -> Unit {
    override fun invoke(
        it: String
    ) {
        editingSpeaker.value = it
    }
}
