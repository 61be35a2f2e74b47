/*
 * Builds a delete callback that first drops the session's saved page state, then deletes the chat
 * through the view model.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.saveable.SaveableStateHolder

internal fun DeleteChatAction(
    sessionPages: SaveableStateHolder,
    model: RecorderViewModel,
) = { id: String -> sessionPages.removeState(id); model.deleteChat(id) }
