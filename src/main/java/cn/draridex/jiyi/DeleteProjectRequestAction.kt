/*
 * Stores the name of the project the user has asked to delete.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class DeleteProjectRequestAction(
    private val deletingProject: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setDeletingProject(deletingProject, it)
    }
}
