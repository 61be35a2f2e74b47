/*
 * Turns a tapped chat citation into navigation. It checks the record id's prefix, resolves the id
 * against pending items or saved records, and writes the result into the shared navigation state.
 * When the source can't be found, it shows a toast instead.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class CitationOpener(
    private val model: RecorderViewModel,
    private val context: Context,
    private val records: State<List<HistoryRecord>>,
    private val navigation: MutableState<RecorderNavigation>
) : (ChatCitation) -> Unit {
    override fun invoke(citation: ChatCitation) {
        // Citations point either to imported media, to pending audio, or to a saved record.
        if (citation.recordId.startsWith("media-import:")) {
            val id = mediaImportRecordId(
                citation.recordId.removePrefix("media-import:"),
                model.pending.value,
                records.value
            )
            // A null id only shows a toast and leaves navigation unchanged.
            if (id != null) {
                navigation.value = navigation.value.openRecord(id)
            } else {
                TopToast.show(context.getString(R.string.source_missing))
            }
            return
        }
        // Pending-audio ids are opened unchanged, with no check that a matching record exists.
        if (citation.recordId.startsWith("pending-audio:")) {
            navigation.value = navigation.value.openRecord(citation.recordId)
            return
        }
        // This existence check runs first, so the first call below can't throw on a missing id.
        if (records.value.none { it.id == citation.recordId }) {
            TopToast.show(context.getString(R.string.source_missing))
            return
        }
        // A blank excerpt skips the position lookup. A failed lookup only warns, and the record
        // still opens below with the excerpt.
        if (
            citation.excerpt.isNotBlank() &&
            locateSource(records.value.first { it.id == citation.recordId }.result, citation.excerpt) == null
        ) {
            TopToast.show(context.getString(R.string.source_position_missing))
        }
        navigation.value = navigation.value.openRecord(citation.recordId, citation.excerpt)
    }
}
