/*
 * Starts renaming a project by clearing the input error and putting the project name into both the
 * renaming state and the new-name state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RenameProjectInputAction(
    private val projectInputError: MutableIntState,
    private val renamingProject: MutableState<String>,
    private val newProject: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setProjectInputError(projectInputError, 0)
        // The same argument goes into both states, so once this returns, renamingProject and
        // newProject hold identical text.
        setRenamingProject(renamingProject, it)
        setNewProject(newProject, it)
    }
}
