/*
 * One process-wide holder of observable recorder UI state, any quota rejection, and a mutable
 * owner string.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.flow.MutableStateFlow

object ProcessingState {
    val state = MutableStateFlow(RecorderUiState())
    val quotaRejection = MutableStateFlow<TranscriptionQuotaRejection?>(null)
    var owner = ""
}

/** Stages that older queues stored as plain words, and the text each now reads as. */
internal fun legacyStageResource(stage: String): Int? = when (stage.lowercase()) {
    "ready" -> R.string.ready
    "uploading" -> R.string.status_uploading
    "waiting for network" -> R.string.processing_wait_network
    "converting" -> R.string.processing_wait_conversion
    else -> null
}
