/*
 * Ends speaker editing by setting the edited speaker name back to null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class HistoryScreen28EditSpeaker(
    private val editingSpeaker: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingSpeaker.value = null
    }
}
