/*
 * Passes a chosen task project, which may be null, straight into the task-project state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class TaskProjectSetter(
    private val taskProject: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(project: String?) {
        setTaskProject(taskProject, project)
    }
}
