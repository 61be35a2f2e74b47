/*
 * Shows a searchable language picker dialog that filters AppLanguages by the typed query and
 * reports the chosen tag through onSelect. Optional original and system entries sit above the
 * matches only while the query is blank. Both select an empty tag, and both show as selected
 * whenever current is blank. The dialog holds only the query text, so the caller owns the
 * selection through current.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

@Composable
internal fun LanguagePickerDialog(
    title: String,
    current: String,
    includeSystem: Boolean = false,
    includeOriginal: Boolean = false,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    var query by remember { mutableStateOf("") }
    // The search reruns only when the query text changes, not on every recomposition.
    val matches = remember(query) { AppLanguages.search(query) }
    val systemLabel = stringResource(R.string.language_system)
    val originalLabel = stringResource(R.string.editor_restore_content)
    RecorderSearchablePickerDialog(
        title = title,
        query = query,
        onQueryChange = { query = it },
        searchPlaceholder = stringResource(R.string.language_search),
        emptyText = stringResource(R.string.language_no_results),
        empty = matches.isEmpty(),
        onDismiss = onDismiss
    ) {
        // The fixed entries select an empty tag and are only listed while no search is active.
        if (includeOriginal && query.isBlank()) item(key = "original") {
            // Keying the lambda on onSelect keeps the same click callback across recompositions
            // until the caller passes a new onSelect.
            remember(onSelect) { { onSelect("") } }.let { select ->
                RecorderPickerChoice(originalLabel, "", current.isBlank(), select)
            }
        }
        if (includeSystem && query.isBlank()) item(key = "system") {
            remember(onSelect) { { onSelect("") } }.let { select ->
                RecorderPickerChoice(systemLabel, "", current.isBlank(), select)
            }
        }
        // Each row is keyed by its tag, so these keys share one key space with the fixed original
        // and system keys.
        items(
            count = matches.size,
            key = { index -> matches[index].tag },
            contentType = { null }
        ) { index ->
            val language = matches[index]
            // A row is highlighted only on an exact tag match, so current "fr" marks only the row
            // whose tag is "fr".
            RecorderPickerChoice(
                title = language.native,
                detail = language.english,
                selected = current == language.tag,
                onClick = remember(onSelect, language) { { onSelect(language.tag) } }
            )
        }
    }
}
