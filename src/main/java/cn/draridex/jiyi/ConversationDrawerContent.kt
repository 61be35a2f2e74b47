/*
 * Renders the conversation drawer: a title row with a close button, a search field, an
 * active/archived toggle, the list of matching sessions and a new-chat button, stacked in the
 * caller's column. Sessions flow through two memoized filters, first by archived flag and then by
 * query text, before reaching the lazy list. The query and the archived flag live in caller-owned
 * MutableState, so they outlive this composable and can be changed from elsewhere. While busy is
 * true, the toggle and the new-chat button are disabled.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

@Composable
internal fun ColumnScope.ConversationDrawerContent(
    sessions: List<ChatSession>,
    queryState: MutableState<String>,
    showArchivedState: MutableState<Boolean>,
    busy: Boolean,
    onCreate: () -> Unit,
    onClose: () -> Unit,
    activeId: String?,
    focus: FocusManager,
    onSelect: (String) -> Unit,
    model: RecorderViewModel,
    sessionPages: SaveableStateHolder,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.nav_chat),
            modifier = Modifier.weight(1.0f),
            color = RecorderDarkGreen,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // The close button only forwards to onClose; it does not reset the query or the archived
        // flag.
        RecorderIconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
    val showArchived = showArchivedState.value
    // Sessions matching the current archived/active view.
    val visibleSessions = remember(sessions, showArchived) {
        // The filter recomputes whenever the session list or the archived flag changes. For
        // example, with the flag false, only sessions whose archived is false stay in view.
        sessions.filter { session -> session.archived == showArchivedState.value }
    }
    // The search field is hidden when the current view has no sessions, but any earlier query
    // stays in queryState and still filters the list below.
    if (visibleSessions.isNotEmpty()) {
        OutlinedTextField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            placeholder = { Text(stringResource(R.string.global_search)) },
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = RecorderInk,
                unfocusedTextColor = RecorderInk,
                focusedBorderColor = RecorderGreen,
                unfocusedBorderColor = RecorderGreen.copy(alpha = 0.2f)
            )
        )
    }
    // The toggle also shows while the archived view is open, even with no archived sessions left,
    // so the user can always switch back to active sessions.
    val showArchivedToggle = remember(sessions) { sessions.any { it.archived } }
    if (showArchivedState.value || showArchivedToggle) {
        RecorderTextButton(
            onClick = { showArchivedState.value = !showArchivedState.value },
            enabled = !busy
        ) {
            Text(
                text = stringResource(
                    if (showArchivedState.value) R.string.show_active else R.string.show_archived
                ),
                color = RecorderInk,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
            // The arrow turns 180 degrees in the archived view, so it points up there and down in
            // the active view.
            Text(
                text = "▾",
                modifier = Modifier.rotate(if (showArchivedState.value) 180.0f else 0.0f),
                color = RecorderMuted,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        }
    }
    val query = queryState.value
    // Matches the query against session titles and message contents.
    val filteredSessions = remember(visibleSessions, query) {
        // An empty or whitespace-only query returns the view unchanged. Otherwise a session
        // matches on a case-insensitive substring of its title or of any message content, so
        // "plan" matches the title "Weekly Plan".
        if (queryState.value.isBlank()) {
            visibleSessions
        } else {
            visibleSessions.filter { session ->
                session.title.contains(queryState.value, ignoreCase = true) ||
                    session.messages.any { message ->
                        message.content.contains(queryState.value, ignoreCase = true)
                    }
            }
        }
    }
    val locale = LocalConfiguration.current.locales.get(0)
    // The formatter is rebuilt only when the first configured locale changes. It prints a
    // two-digit month and day followed by 24-hour time.
    val dateFormat = remember(locale) { SimpleDateFormat("MM-dd HH:mm", locale) }
    // Its weight of 1 gives the list all the height left between the header controls and the
    // bottom button.
    LazyColumn(
        modifier = Modifier.weight(1.0f),
        contentPadding = PaddingValues(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Keying rows by session id keeps each row's state attached to its session as filtering
        // changes. Ids must be unique within the list, because LazyColumn rejects duplicate keys.
        SessionListContent(
            visible = filteredSessions,
            activeId = activeId.orEmpty(),
            busy = busy,
            focus = focus,
            onSelect = onSelect,
            close = onClose,
            model = model,
            dates = dateFormat,
            sessionPages = sessionPages
        )(this)
    }
    // Because the list takes the remaining height above, this button stays pinned at the bottom of
    // the drawer.
    RecorderButton(
        onClick = onCreate,
        modifier = Modifier.padding(18.dp).fillMaxWidth().heightIn(min = 50.dp),
        enabled = !busy,
        shape = RecorderActionShape
    ) {
        Text(stringResource(R.string.new_chat))
    }
}
