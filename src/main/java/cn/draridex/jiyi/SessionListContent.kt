/*
 * Returns a block that fills a lazy list with one row per session, or a placeholder when there are
 * none. A row is tinted when its id matches activeId, shows its title and update time, and carries
 * rename, delete and title actions.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The result must be invoked with the list scope. Session ids are used as item keys, so they must
 * be unique within visible.
 */
internal fun SessionListContent(
    visible: List<ChatSession>,
    activeId: String,
    busy: Boolean,
    focus: FocusManager,
    onSelect: (String) -> Unit,
    close: () -> Unit,
    model: RecorderViewModel,
    dates: SimpleDateFormat,
    sessionPages: SaveableStateHolder
) = { lazyColumn: LazyListScope ->
    if (visible.isEmpty()) {
        // For an empty list the placeholder is the only item, because the items call below adds
        // nothing.
        lazyColumn.item { EmptyConversationsItem() }
    }
    lazyColumn.items(visible, key = { it.id }) { session ->
        val selected = session.id == activeId
        // While busy the row ignores taps. Otherwise a tap clears focus, passes the id to onSelect
        // and then calls close.
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    if (selected) RecorderSoftGreen else Color.Transparent,
                    RoundedCornerShape(16.dp)
                )
                .clickable(enabled = !busy) { focus.clearFocus(); onSelect(session.id); close() }
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // A session with no messages and no custom title shows the generic
                // new-conversation string instead of its stored title.
                Text(
                    if (session.messages.isEmpty() && !session.customTitle) stringResource(R.string.new_conversation) else session.title,
                    color = if (selected) RecorderAccent else RecorderInk,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The formatted date is recomputed only when the formatter or updatedAt changes.
                val date = remember(dates, session.updatedAt) { dates.format(Date(session.updatedAt)) }
                Text(
                    date,
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The selected row also gets a small green dot beside the background tint.
            if (selected) Box(Modifier.padding(start = 8.dp).size(7.dp).background(RecorderGreen, CircleShape))
            // Callbacks are rebuilt for each row. The delete callback also removes the page state
            // keyed by this session's id.
            ConversationActions(
                session,
                busy,
                ChatRenamer(model),
                DeleteChatAction(sessionPages, model),
                ChatArchiver(model)
            )
        }
    }
}

/** The placeholder item of a session list with nothing to show. */
@Composable
private fun EmptyConversationsItem() {
    Text(
        stringResource(R.string.no_conversations_found),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 24.dp),
        color = RecorderMuted,
        style = MaterialTheme.typography.bodyMedium
    )
}
