/*
 * Shows a record's translation progress from the jobs' state map. It recomposes whenever that map
 * changes, and it shows nothing when the record has no state.
 */
@file:JvmName("MinutesTranslationKt")

package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource

@Composable
fun MinutesTranslationProgress(record: HistoryRecord, jobs: MinutesTranslationJobs) {
    val states by jobs.states.collectAsState()
    // Shown only while busy, together with the target language's native name.
    states[record.id]?.takeIf { it.busy }?.let { Text("${stringResource(R.string.minutes_translating)} · ${AppLanguages.nativeName(it.language)}", color = recorderMuted) }
    // An error of 0 means there is no error.
    states[record.id]?.takeIf { it.error != 0 }?.let { Text(stringResource(it.error), color = recorderMuted) }
}
