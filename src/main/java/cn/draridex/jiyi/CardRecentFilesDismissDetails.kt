/*
 * Click handler that clears the shared details state by setting it to null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class CardRecentFilesDismissDetails(
    private val details: MutableState<CardSyncItem?>,
) : () -> Unit {
    override fun invoke() {
        details.value = null
    }
}
