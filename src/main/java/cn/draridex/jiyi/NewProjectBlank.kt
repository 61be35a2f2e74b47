/*
 * Sets the pending new-project name to an empty string rather than null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class NewProjectBlank(private val newProject: MutableState<String?>) : () -> Unit { override fun invoke() { newProject.value = "" }
}
