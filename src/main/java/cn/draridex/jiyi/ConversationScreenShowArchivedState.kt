/*
 * Gives a new Compose boolean state, starting false, on every invocation, so no two callers share
 * one.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ConversationScreenShowArchivedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
