/*
 * Resets the pending new-project name to empty text, which is not null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class NewProjectBlankAlt(private val newProject: MutableState<String?>) : () -> Unit { override fun invoke() { newProject.value = "" }
}
