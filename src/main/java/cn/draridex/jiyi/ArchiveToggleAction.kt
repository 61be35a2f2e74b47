/*
 * Flips the shared Compose boolean state each time it is invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ArchiveToggleAction(private val showArchived: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showArchived.value = !showArchived.value }
}
