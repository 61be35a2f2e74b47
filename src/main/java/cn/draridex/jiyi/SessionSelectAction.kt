/*
 * Clears focus, passes the captured session's id to onSelect, then calls close.
 */
package cn.draridex.jiyi

import androidx.compose.ui.focus.FocusManager

private class SessionSelectAction(private val focus: FocusManager, private val onSelect: (String) -> Unit, private val session: ChatSession, private val close: () -> Unit) : () -> Unit {
    override fun invoke() {
                                        focus.clearFocus()
                                        // The callback gets only the id string of the session
                                        // captured at construction.
                                        onSelect(session.id)
                                        close()
    }
}
