/*
 * Runs the subtitle upgrade migration against the view model's history repository.
 */
package cn.draridex.jiyi

import android.app.Application

internal suspend fun RecorderViewModel.runSubtitleUpgradeMigration(application: Application) {
    SubtitleUpgradeMigration(application, historyRepository).run()
}
