/*
 * Clears the confirm state to null before running the pending action, so any confirmation the
 * action sets itself is not wiped.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class ClearConfirmAndRun(private val pending: Pair<String, () -> Unit>, private val confirm: MutableState<Pair<String, () -> Unit>?>) : () -> Unit { override fun invoke() { setConfirm(confirm, null); pending.second() } }
