/*
 * Runs note index maintenance over the view model's history for the repository's account owner.
 */
package cn.draridex.jiyi

import android.app.Application

internal suspend fun RecorderViewModel.runNoteIndexMaintenance(application: Application) {
    maintainNoteIndex(application, historyRepository.accountOwner, history)
}
