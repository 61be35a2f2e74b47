/*
 * Replaces the pending new-project name with each edited text value as given.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class NewProjectText(private val newProject: MutableState<String?>) : (String) -> Unit { override fun invoke(value: String) { newProject.value = value }
}
