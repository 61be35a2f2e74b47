/*
 * Reads the history repository's account owner and the view model's history, then passes both to
 * maintainNoteIndex on the application used as a Context.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context

private suspend fun RecorderViewModel.runRecorderNoteIndexing(application: Application, viewModel: RecorderViewModel) {
    val context = application as Context
    val username = viewModel.historyRepository.accountOwner
    val records = viewModel.history
    context.maintainNoteIndex(username, records)
}
