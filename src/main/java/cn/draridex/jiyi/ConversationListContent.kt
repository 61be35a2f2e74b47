/*
 * Fills a lazy list with one row per chat session, built as a function that is applied to a
 * LazyListScope. If the session list is empty, it first adds a single placeholder item, then emits
 * rows keyed by session id. Each row shows a title, the last-update time, a dot marking the active
 * session, and per-session actions that forward rename, clear and delete to the RecorderViewModel.
 * The busy flag turns off row clicks and is also passed on to those actions.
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
import java.util.Locale

/**
 * Implements (LazyListScope) -> Unit, so an instance can be passed wherever LazyColumn content is
 * expected. All fields are read-only references captured at construction.
 */
internal class ConversationListContent(
    private val visible: List<ChatSession>,
    private val activeId: String,
    private val busy: Boolean,
    private val focus: FocusManager,
    private val onSelect: (String) -> Unit,
    private val close: () -> Unit,
    private val model: RecorderViewModel,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            // The placeholder is added in addition to the items call below, not in place of it.
            // With an empty list that call emits nothing, so only the placeholder shows.
            if (visible.isEmpty()) {
                item(content = emptyConversationsContent)
            }
            // Keying by id keeps each row's composition state with its session when the list
            // reorders. Ids must be unique within visible, because the lazy list rejects duplicate
            // keys.
            items(visible, key = { it.id }) { session ->
                val current: Boolean
                current = session.id == activeId
                // Selecting a conversation drops the keyboard focus and closes the list.
                val clickAction: () -> Unit
                clickAction = {
                    focus.clearFocus()
                    onSelect(session.id)
                    close()
                }
                val rowModifier: Modifier
                // The order matters: background and clickable come before padding, so the
                // highlight and the touch target cover the whole row, including its 14dp inset.
                // While busy is true, clicks are disabled and clickAction cannot run.
                rowModifier = Modifier.fillMaxWidth()
                    .background(
                        if (current) recorderSoftGreen else Color.Transparent,
                        RoundedCornerShape(16.dp),
                    )
                    .clickable(enabled = !busy, onClick = clickAction)
                    .padding(horizontal = 14.dp, vertical = 14.dp)
                Row(
                    modifier = rowModifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        val titleText: String
                        // A session with no messages shows the generic new-conversation string
                        // unless customTitle is set. For example, an empty session with
                        // customTitle true still shows session.title.
                        titleText = if (session.messages.isEmpty() && !session.customTitle) {
                            stringResource(R.string.new_conversation)
                        } else {
                            session.title
                        }
                        val titleColor: Color
                        titleColor = if (current) recorderAccent else recorderInk
                        val titleWeight: FontWeight
                        titleWeight = if (current) {
                            FontWeight.SemiBold
                        } else {
                            FontWeight.Normal
                        }
                        Text(
                            text = titleText,
                            color = titleColor,
                            fontWeight = titleWeight,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        val formatted: String
                        // A new formatter is built for each row on every composition. It reads
                        // updatedAt as epoch milliseconds and shows month, day, and 24-hour time,
                        // with no year.
                        formatted = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                            .format(Date(session.updatedAt))
                        Text(
                            text = formatted,
                            color = recorderMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only the active row gets the 7dp dot, along with its accent title color and
                    // semibold weight.
                    if (current) {
                        val dotModifierStart: Modifier
                        dotModifierStart = Modifier.padding(start = 8.dp)
                        val dotModifier: Modifier
                        dotModifier = dotModifierStart.size(7.dp)
                        val dotBrush: Modifier
                        dotBrush = dotModifier.background(recorderGreen, CircleShape)
                        Box(modifier = dotBrush)
                    }
                    // Actions appear on every row, active or not. Their callbacks pass ids
                    // straight to the view model and neither change activeId nor close the list.
                    ConversationActions(
                        session = session,
                        busy = busy,
                        onRename = { id, title -> model.onRename(id, title) },
                        onClear = { id -> model.onClear(id) },
                        onDelete = { id, option -> model.onDeleteSession(id, option) },
                    )
                }
            }
        }
    }
}
