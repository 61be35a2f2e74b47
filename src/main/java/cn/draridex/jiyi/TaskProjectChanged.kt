/*
 * Stores the selected task project as given, so a null selection stays null rather than becoming
 * empty.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class TaskProjectChanged(private val taskProject: MutableState<String?>) : (String?) -> Unit { override fun invoke(value: String?) { taskProject.value = value }
}
