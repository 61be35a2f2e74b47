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
