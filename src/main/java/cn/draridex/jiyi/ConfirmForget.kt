/*
 * Callable that passes the confirm state, the title and a new ForgetDeviceRef for the model to
 * ask, rather than forgetting directly.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class ConfirmForget(private val forget: String, private val model: RecordingCardModel, private val confirm: MutableState<Pair<String, () -> Unit>?>) : () -> Unit { override fun invoke() = ask(confirm,
    forget, ForgetDeviceRef(model)) }
