/*
 * Holds a process-wide list of failure cards as a StateFlow keyed by owner, plus a
 * Compose-observable count of other open dialogs. show reports a diagnostics event tagged with the
 * owner text before the first colon. It then replaces that owner's existing card in place, or
 * appends a new one. dismiss removes the card first and only afterwards runs its onDismiss
 * callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Process-global failure cards plus a count of other open dialogs. */
object RecorderFeedback {
    private val mutable = MutableStateFlow<List<RecorderFailure>>(emptyList())
    val failures: StateFlow<List<RecorderFailure>> = mutable.asStateFlow()
    var otherDialogs by mutableIntStateOf(0)
        private set

    fun show(failure: RecorderFailure) {
        Diagnostics.event("ui.failure", failure.owner.substringBefore(':'), true)
        mutable.update { current ->
            val index = current.indexOfFirst { it.owner == failure.owner }
            if (index >= 0) current.toMutableList().also { it[index] = failure }
            else current + failure
        }
    }
    fun forget(owner: String) = mutable.update { current -> current.filterNot { it.owner == owner } }

    fun dismiss(owner: String) {
        val dismissed = mutable.value.firstOrNull { it.owner == owner }
        forget(owner)
        dismissed?.onDismiss?.invoke()
    }

    fun dialogOpened() { otherDialogs += 1 }
    /**
     * Clamped at zero so an unmatched close never drives the count negative.
     */
    fun dialogClosed() { otherDialogs = (otherDialogs - 1).coerceAtLeast(0) }
}
