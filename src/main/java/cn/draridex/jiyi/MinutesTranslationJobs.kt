/*
 * Runs minutes translations in the background and publishes a status for each record id through a
 * StateFlow. start checks several things in order: whether a job is already busy, whether the
 * account is the same one, whether a saved language version exists, and whether someone is logged
 * in. Only then does it launch the translate function in the given scope. When the translation
 * finishes, the repository is refreshed. The result is saved only if the record is unchanged and
 * the account is the same.
 */
package cn.draridex.jiyi

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MinutesTranslationJobs(
    private val context: Context,
    private val repository: HistoryRepository,
    private val scope: CoroutineScope,
    private val translate: suspend (RecordingResult, String) -> RecordingResult = { result, language ->
        val account = AccountSession.read(context)
        RecorderApi(context, authToken = account?.optString("token")).translateMinutes(result, language)
    }
) {
    // The account scope is captured once at construction and compared against the current one
    // later.
    private val owner = AccountSession.scopedName(context, "recorder-history")
    private val mutableStates = MutableStateFlow<Map<String, MinutesTranslationStatus>>(emptyMap())
    val states: StateFlow<Map<String, MinutesTranslationStatus>> = mutableStates.asStateFlow()
    private fun sameAccount() = owner == AccountSession.scopedName(context, "recorder-history")
    // A new map replaces the old one, so collectors see each change. A later state for an id
    // overwrites the earlier one.
    private fun put(id: String, state: MinutesTranslationStatus) { mutableStates.value = mutableStates.value + (id to state) }
    fun start(record: HistoryRecord, language: String) {
        val current = mutableStates.value[record.id]
        // A second start for the same record is ignored while its job runs. Finished or failed
        // states can be restarted.
        if (current?.busy == true) return
        val initial = MinutesTranslationStatus(language)
        if (!sameAccount()) { put(record.id, initial.copy(error = R.string.minutes_translate_source_changed)); return }
        try {
            // When the repository reports true, the record is marked saved and no translation is
            // run.
            if (repository.selectMinutesLanguage(record.id, language)) { put(record.id, initial.copy(savedId = record.id)); return }
        } catch (e: Exception) { put(record.id, initial.copy(error = R.string.minutes_translate_failed)); return }
        if (AccountSession.read(context) == null) { put(record.id, initial.copy(error = R.string.minutes_translate_login)); return }
        put(record.id, initial.copy(busy = true))
        scope.launch {
            try {
                // A record already showing a translation is translated from its minutesVersions
                // entry under the empty-string key. If that entry is missing, record.result is
                // used.
                val source = if (record.minutesLanguage.isBlank()) record.result else record.minutesVersions[""]?.result ?: record.result
                val translated = translate(source, language)
                // The account may have switched during the suspending translate call.
                if (!sameAccount()) { put(record.id, initial.copy(error = R.string.minutes_translate_source_changed)); return@launch }
                repository.refresh()
                val fresh = repository.records.value.firstOrNull { it.id == record.id }
                // Don't save if the record changed while the translation was running
                if (fresh == null || fresh.result != record.result || fresh.minutesLanguage != record.minutesLanguage) {
                    put(record.id, initial.copy(error = R.string.minutes_translate_source_changed)); return@launch
                }
                repository.saveMinutesLanguage(fresh, language, translated)
                put(record.id, initial.copy(savedId = fresh.id))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { put(record.id, initial.copy(error = R.string.minutes_translate_failed)) }
        }
    }
}
