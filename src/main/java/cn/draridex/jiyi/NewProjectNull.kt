/*
 * Clears the pending new-project name to null, which is distinct from empty.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class NewProjectNull(private val newProject: MutableState<String?>) : () -> Unit { override fun invoke() { newProject.value = null }
}
