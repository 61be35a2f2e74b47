/*
 * Clears the new-project form by setting the input error to 0 and emptying the draft name.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResetNewProjectAction(
    private val projectInputError: MutableIntState,
    private val newProject: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setProjectInputError(projectInputError, 0)
        setNewProject(newProject, "")
    }
}

/** Writes the project-name error; 0 means none. Shared by the project form's handlers. */
internal fun setProjectInputError(state: MutableIntState, value: Int) {
    state.intValue = value
}

/** Writes the project name being typed. */
internal fun setNewProject(state: MutableState<String>, value: String) {
    state.value = value
}
