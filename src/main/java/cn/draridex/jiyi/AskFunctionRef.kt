/*
 * Adapts ask to a two-argument function type, passing the held confirm state along with each title
 * and action.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class AskFunctionRef(private val confirm: MutableState<Pair<String, () -> Unit>?>) :
    (String, () -> Unit) -> Unit { override fun invoke(title: String, action: () -> Unit) = ask(confirm,
    title, action) }
