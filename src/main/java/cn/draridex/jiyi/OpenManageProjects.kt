/*
 * Callback that sets the held manageProjects state to true; repeat calls leave it true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenManageProjects(
    private val manageProjects: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        manageProjects.value = true
    }
}
