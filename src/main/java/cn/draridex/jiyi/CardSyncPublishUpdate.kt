/*
 * Builds a transform that copies the controller's current sync progress into the UI state's sync
 * section.
 */
package cn.draridex.jiyi

internal class CardSyncPublishUpdate(
    private val controller: CardSyncController,
    private val phase: CardSyncPhase,
    private val list: List<CardSyncItem>,
    private val error: String,
    private val pending: Boolean
) : (CardUiState) -> CardUiState {
    /**
     * Controller fields are read on each invoke. Total never drops below done, so done 5 and total
     * 3 show 5; busy holds while scanning or an item is active.
     */
    override fun invoke(it: CardUiState): CardUiState = it.copy(
        sync = it.sync.copy(phase, controller.automatic, list,
            controller.active?.name.orEmpty(), done = controller.batchDone,
            total = maxOf(controller.batchTotal, controller.batchDone), error = error, hasWork = pending,
            immediateAfterRecording = controller.immediate, inProgress = controller.scanningFiles || controller.active != null,
            rangeDays = controller.rangeDays, lastSavedPath = controller.lastSavedPath))
}
