/*
 * Hands ask the confirm state, the title and an UnbindDeviceAction; the connected check happens
 * only when that action runs, not when this is built.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Pair

internal class ConfirmUnbind(private val title: String, private val model: RecordingCardModel, private val unbind: () -> Unit, private val state: State<CardUiState>, private val confirm: MutableState<Pair<String, () -> Unit>?>) : () -> Unit { override fun invoke() = ask(confirm, title, UnbindDeviceAction(model, unbind, state)) }
