package cn.draridex.jiyi

import android.app.Application

import kotlinx.coroutines.sync.withLock

private suspend fun RecordingCardModel.syncAccountOnce(app: Application) {
    // The lock stops concurrent calls from closing and rebuilding the synchronizer twice.
    syncAccountMutex.withLock {
        val owner = AccountSession.scopedName(app, "card-sync")
        // The same owner already holds this state, so nothing is reset.
        if (owner == syncOwner) return
        synchronizer.close()
        completedRecordings = CardRecordingImport(app)
        // A different account took over: clear the previous owner's card and sync state.
        mutable.value = state.value.copy(
            cards = emptyList(),
            downloading = null,
            syncing = false,
            sync = CardSyncUi(),
            syncUpdatedAt = 0L,
            syncMessage = "",
            importedCards = emptyList(),
        )
        syncOwner = owner
        synchronizer = createSynchronizer()
        // The new synchronizer starts paused, and local cards load first.
        synchronizer.pause()
        loadLocal()
    }
}
