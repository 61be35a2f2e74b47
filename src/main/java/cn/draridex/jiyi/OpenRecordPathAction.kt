/*
 * Takes an audio path and switches to the history screen focused on it, first clearing the review
 * record id, hiding the card and closing the import model.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

class OpenRecordPathAction(
    private val imports: AudioImportModel,
    private val focusAudioPath: MutableState<String?>,
    private val reviewRecordId: MutableState<String?>,
    private val showCard: MutableState<Boolean>,
    private val navigation: MutableState<RecorderNavigation>,
) : (String) -> Unit {
    override fun invoke(path: String) {
        focusAudioPath.value = path
        reviewRecordId.value = null
        showCard.value = false
        imports.close()
        navigation.value = navigation.value.select(Screen.HISTORY)
    }
}
