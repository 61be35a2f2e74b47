/*
 * Handles a tap on a chat citation by choosing how to open its cited source. Media-import ids are
 * resolved against the view model's pending items and the history records before navigating,
 * pending-audio ids navigate directly, and plain ids must match a current record. All navigation
 * replaces the shared RecorderNavigation state, and a source that cannot be found is reported with
 * a toast instead.
 */
package cn.draridex.jiyi

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CitationClickHandler(
    private val model: RecorderViewModel,
    private val context: Context,
    private val records: State<List<HistoryRecord>>,
    private val navigation: MutableState<RecorderNavigation>,
) : (ChatCitation) -> Unit {
        // Opens the cited record; imported media and pending audio are resolved by their id prefix.
        override fun invoke(citation: ChatCitation) {
            if (citation.recordId.startsWith("media-import:")) {
                val resolved = mediaImportRecordId(
                    citation.recordId.removePrefix("media-import:"),
                    model.pending.value,
                    records.value,
                )
                // A null result means neither the pending items nor the records match, so
                // navigation is skipped.
                if (resolved != null) navigation.value = navigation.value.openRecord(resolved)
                else TopToast.show(context.getString(R.string.source_missing))
            } else if (citation.recordId.startsWith("pending-audio:")) {
                navigation.value = navigation.value.openRecord(citation.recordId)
            } else if (records.value.any { it.id == citation.recordId }) {
                if (citation.excerpt.isNotBlank()) {
                    val record = records.value.first { it.id == citation.recordId }
                    // A failed locate only warns; navigation below still runs with the excerpt,
                    // field and start, so the record opens anyway.
                    if (locateSource(record.result, citation.excerpt, citation.field, citation.start) == null) {
                        TopToast.show(context.getString(R.string.source_position_missing))
                    }
                }
                navigation.value = navigation.value.openRecord(citation.recordId, citation.excerpt, citation.field, citation.start)
            } else TopToast.show(context.getString(R.string.source_missing))
        }
    }
