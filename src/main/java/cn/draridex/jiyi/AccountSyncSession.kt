/*
 * Resets card-sync state when the scoped account session changes, holding syncAccountMutex so
 * concurrent calls cannot interleave the reset.
 */
package cn.draridex.jiyi

import android.app.Application
import kotlinx.coroutines.sync.withLock

private suspend fun RecordingCardModel.accountSyncSession(application: Application) {
    syncAccountMutex.withLock {
    val session = AccountSession.scopedName(application, "card-sync")
    // If the session is unchanged, nothing happens; otherwise the old synchronizer is closed, and
    // recordings, transfers, errors and sync progress are cleared.
    if (session != syncOwner) {
        synchronizer.close()
        completedRecordings =
            CardRecordingImport(application)
        mutable.value = state.value.copy(
            recordings = emptyList(),
            pendingTransfers = emptyList(),
            interrupted = null,
            recordingError = null,
            audioProfile = null,
            syncing = false,
            syncUi = CardSyncUi(),
            syncRevision = 0,
            syncMessage = ""
        )
        syncOwner = session
        // The replacement synchronizer starts paused, and loadLocal runs only after syncOwner and
        // synchronizer are updated.
        synchronizer = createSynchronizer().apply { pause() }
        loadLocal()
    }
}
}
