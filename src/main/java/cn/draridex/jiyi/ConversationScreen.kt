/*
 * Builds the chat page: a modal side drawer listing chat sessions, and a main area with a toolbar
 * above the active session's ChatScreen. The short overload forwards to the full one. The full one
 * keeps the drawer state, the attachment drawer state and the search and archive filters, and
 * shares them with the drawer content. While busy, drawer gestures and the new-chat button are
 * disabled. createChat is shared by the toolbar and the drawer, so both start a chat the same way.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/** The toolbar's round buttons: the 48 dp touch target of RecorderIconButton. */
internal val ConversationToolbarButtonSize = 48.dp

/** The toolbar row's vertical padding above and below its buttons. */
internal val ConversationToolbarPadding = 12.dp

/**
 * Overload without an attachment reset token or the optional login and attachment-pool callbacks.
 */
@Composable
fun ConversationScreen(
    sessions: List<ChatSession>,
    activeId: String,
    messages: List<ChatMessage>,
    noteCount: Int,
    busy: Boolean,
    onNew: () -> Unit,
    onSelect: (String) -> Unit,
    onSend: (String) -> Unit,
    onRetry: (String) -> Unit,
    onCitation: (ChatCitation) -> Unit
) {
    // The token is fixed at 0, so the attachment drawer is collapsed only on first composition;
    // the login and attachment-pool callbacks stay null.
    ConversationScreen(sessions, activeId, messages, noteCount, busy, onNew, onSelect, onSend, onRetry, 0, onCitation)
}

/**
 * Full version; attachmentResetToken lets the caller collapse the attachment drawer by passing a
 * new value.
 */
@Composable
fun ConversationScreen(
    sessions: List<ChatSession>,
    activeId: String,
    messages: List<ChatMessage>,
    noteCount: Int,
    busy: Boolean,
    onNew: () -> Unit,
    onSelect: (String) -> Unit,
    onSend: (String) -> Unit,
    onRetry: (String) -> Unit,
    attachmentResetToken: Int,
    onCitation: (ChatCitation) -> Unit,
    onLoginRequested: (() -> Unit)? = null,
    onOpenAttachmentPool: (() -> Unit)? = null,
) {
    val attachmentDrawerState = remember { ChatAttachmentDrawerState() }
    // The effect reruns whenever the token changes and also once on first composition, so each new
    // token value collapses the attachment drawer.
    LaunchedEffect(attachmentResetToken) { attachmentDrawerState.expanded = false }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The ViewModel is handed only to the drawer content; the main area gets its data through
    // parameters.
    val viewModel = viewModel<RecorderViewModel>()
    // Both filters are rememberSaveable so they survive configuration changes. They are passed as
    // State objects so the drawer content can read and write them.
    val queryState = rememberSaveable { mutableStateOf("") }
    val showArchivedState = rememberSaveable { mutableStateOf(false) }
    var showArchived by showArchivedState
    // Holds the saved page state of each session; deleting a session drops its entry.
    val sessionPages = rememberSaveableStateHolder()
    // drawer.close() suspends while it animates, so it is launched in the composition's scope,
    // which is cancelled if the screen leaves composition.
    val closeDrawer: () -> Unit = { scope.launch { drawer.close() } }
    // Focus is cleared first so the keyboard goes away. The archived filter is reset so the drawer
    // shows the normal list next time. The drawer then closes after onNew.
    val createChat = {
        focusManager.clearFocus()
        showArchived = false
        onNew()
        closeDrawer()
    }
    // Only active while the drawer is open, so Back closes the drawer; when it is closed, Back
    // falls through to other handlers.
    BackHandler(enabled = drawer.isOpen) { closeDrawer() }

    // Disabling gestures while busy stops the drawer from being swiped open mid-request; the sheet
    // takes 86% of the width.
    ModalNavigationDrawer(
        drawerState = drawer,
        gesturesEnabled = !busy,
        scrimColor = recorderInk.copy(alpha = 0.25f),
        modifier = Modifier.dismissChatDrawerOutside(attachmentDrawerState),
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = recorderSurface, modifier = Modifier.fillMaxWidth(0.86f), drawerShape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp)) {
                ConversationDrawerContent(
                    queryState = queryState,
                    showArchivedState = showArchivedState,
                    busy = busy,
                    sessions = sessions,
                    onCreate = createChat,
                    onClose = closeDrawer,
                    activeId = activeId,
                    focus = focusManager,
                    onSelect = onSelect,
                    model = viewModel,
                    sessionPages = sessionPages
                )
            }
        }
    ) {
        // LoginBackdrop is drawn first, so the Column is layered on top of it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LoginBackdrop()
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(Modifier.chatSurfaceShadow(CircleShape), shape = CircleShape, color = recorderSurface) {
                        // DrawerMenuButton returns a lambda, and the trailing () calls it at once
                        // inside this Surface.
                        DrawerMenuButton(busy, focusManager, scope, drawer)()
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.nav_chat), color = recorderInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        // noteCount fills the format argument of searchable_notes_count; the text
                        // is kept to one line and cut with an ellipsis.
                        Text(stringResource(R.string.searchable_notes_count, noteCount), color = recorderMuted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                    }
                    Surface(Modifier.chatSurfaceShadow(CircleShape), shape = CircleShape, color = recorderSurface) {
                        newChatButton(busy, createChat)
                    }
                }
                // Keyed by session so the chat state resets when switching conversations
                key(activeId) {
                    // attachmentDrawerState lives outside the key, so it persists across session
                    // switches; showHeader is false because this toolbar replaces ChatScreen's
                    // header.
                    ChatScreen(messages, noteCount, busy, onSend, onCitation, onRetry, showHeader = false, attachmentDrawer = attachmentDrawerState, onLoginRequested = onLoginRequested, onOpenAttachmentPool = onOpenAttachmentPool)
                }
            }
        }
    }
}

/** The toolbar's plus button; it starts a new chat and is disabled while busy. */
@Composable
private fun newChatButton(busy: Boolean, onClick: () -> Unit) {
    RecorderIconButton(onClick, enabled = !busy) {
        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.new_chat))
    }
}
