/*
 * Builds a new HistoryProcessing on each call from the current recorder UI state, using its
 * processing flag, the key set of processingItems, and processingPath.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.State

internal class HistoryProcessingProvider(
    private val uiState: State<RecorderUiState>,
) : Function0<HistoryProcessing> {
    override fun invoke(): HistoryProcessing {
        return uiState.value.let {
            HistoryProcessing(
                active = it.isProcessing,
                paths = it.processingItems.keys,
                fallbackPath = it.processingPath,
            )
        }
    }
}
