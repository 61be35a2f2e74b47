/*
 * Immutable audio-import state; the defaults describe a closed, empty, idle import sorted CREATED
 * with transcription on.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes

data class AudioImportState(
    val open: Boolean = false,
    val files: List<ImportAudio> = emptyList(),
    val sort: AudioSort = AudioSort.CREATED,
    val busy: Boolean = false,
    val error: String = "",
    val transcribe: Boolean = true,
    @param:StringRes val errorSummaryRes: Int = 0,
)
