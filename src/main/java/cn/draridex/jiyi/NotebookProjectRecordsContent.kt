/*
 * Builds the body of a lazy list that shows history records as checkable rows, each with a title
 * and a project line. The class is itself a LazyListScope function, so an instance can be passed
 * straight in as a lazy column's content. The caller owns the selected id set and must apply the
 * changes reported through onToggle, because this class never changes the selection itself.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

internal class NotebookProjectRecordsContent(
    private val visible: List<HistoryRecord>,
    private val selectedRecords: Set<String>,
    private val onToggle: (String, Boolean) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by record id, so scroll position and row state stay with a record when
        // the list changes. Ids must be unique, since lazy lists reject duplicate keys.
        lazyColumn.items(visible, key = { it.id }) { record ->
            val selected = selectedRecords.contains(record.id)
            // Padding comes after toggleable, so the padded margin is part of the tap target. The
            // background fills the whole row behind it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(if (selected) recorderSoftOrange else recorderSurface)
                    .toggleable(
                        value = selected,
                        role = Role.Checkbox,
                        onValueChange = { onToggle(record.id, it) }
                    )
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole row toggles; the checkbox only shows the state.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    // With a zero minimum interactive size, the box stays at 24 dp instead of
                    // growing to the touch-target minimum, which the row already provides.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = null,
                        modifier = Modifier.size(24.dp)
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(record.labeledTopicTitle(), color = recorderInk)
                    // A blank project name, including one of only whitespace, shows the unassigned
                    // label instead.
                    Text(
                        record.recipe.project.ifBlank { stringResource(R.string.project_unassigned) },
                        color = recorderMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Draws a divider between rows but not after the last one. Here visible is never
            // empty, because items only runs for entries that exist.
            if (record.id != visible.last().id) HorizontalDivider()
        }
    }
}
