/*
 * Resets the new-project draft by setting the input error to 0 and clearing the project name.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResetNewProjectDraftAction(
    private val projectInputError: MutableIntState,
    private val newProject: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setProjectInputError(projectInputError, 0)
        setNewProject(newProject, "")
    }
}
