/*
 * Runs the personality upgrade migration against the view model's history repository.
 */
package cn.draridex.jiyi

import android.app.Application

internal suspend fun RecorderViewModel.runPersonalityUpgradeMigration(application: Application) {
    PersonalityUpgradeMigration(application, historyRepository).run()
}
