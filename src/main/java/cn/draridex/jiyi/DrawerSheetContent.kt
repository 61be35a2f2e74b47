/*
 * Builds the contents of the navigation drawer sheet: a header with a close button, a search
 * field, an archived/active toggle, the filtered session list and a new-chat button. The query and
 * archived flag are caller-owned MutableStates, so typing or toggling writes back to them. On
 * recomposition the list is filtered again from those states. Each row clears focus before acting;
 * archive and delete also close the drawer before asking the view model to change the session. The
 * toggle, rows and new-chat button are disabled while busy; the close button and search field are
 * not given the flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class DrawerSheetContent(
    private val query: MutableState<String>,
    private val showArchived: MutableState<Boolean>,
    private val busy: Boolean,
    private val sessions: List<ChatSession>,
    private val create: () -> Unit,
    private val close: () -> Unit,
    private val activeId: String,
    private val focus: FocusManager,
    private val onSelect: (String) -> Unit,
    private val model: RecorderViewModel,
) {
    /**
     * The ColumnScope receiver means this must be called inside a Column, such as a drawer sheet.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title take the remaining row width, which pushes the close button
            // to the end.
            Text(
                stringResource(R.string.nav_chat),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = recorderDarkGreen,
                modifier = Modifier.weight(1f),
            )
            RecorderIconButton(close) { Text("‹", Modifier.padding(bottom = 2.dp)) }
        }
        // Each keystroke writes the shared query state, and the filter below reads it again on
        // recomposition.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            placeholder = { Text(stringResource(R.string.search_chats)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = recorderInk,
                unfocusedTextColor = recorderInk,
                focusedBorderColor = recorderGreen,
                unfocusedBorderColor = recorderGreen.copy(alpha = 0.2f),
            ),
        )
        // Flips between archived and active sessions; the label reads nav_chat while archived
        // sessions are shown, nav_memory otherwise.
        RecorderTextButton(
            { showArchived.value = !showArchived.value },
            enabled = !busy,
        ) { Text(if (showArchived.value) stringResource(R.string.nav_chat) else stringResource(R.string.nav_memory)) }
        // A session matches when the query is blank or found in its title or any message
        val filtered = sessions
            .filter {
                // Archive state must equal the toggle in every case, even with a blank query;
                // matching ignores case, so query "hi" matches title "Hi there".
                it.archived == showArchived.value && (
                    query.value.isBlank() ||
                        it.title.contains(query.value, true) ||
                        it.messages.any { message -> message.content.contains(query.value, true) }
                    )
            }
        // weight(1f) makes the list fill the space left between the fixed parts above and below
        // and scroll within it, so the new-chat button stays visible however many sessions match.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Keys by session id so row state follows its session when filtering removes rows; ids
            // must be unique or LazyColumn throws. Archive and delete clear focus, close the
            // drawer, then call the model.
            items(filtered, key = { it.id }) { session ->
                SessionRow(
                    session = session,
                    active = session.id == activeId,
                    enabled = !busy,
                    onClick = {
                        focus.clearFocus()
                        onSelect(session.id)
                    },
                    archive = { focus.clearFocus(); close(); model.archiveSession(session.id) },
                    deleteConfirmed = { focus.clearFocus(); close(); model.deleteSession(session.id) },
                )
            }
        }
        RecorderButton(
            create,
            Modifier
                .padding(18.dp)
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            enabled = !busy,
            shape = recorderActionShape,
        ) { Text(stringResource(R.string.new_chat)) }
    }
}
