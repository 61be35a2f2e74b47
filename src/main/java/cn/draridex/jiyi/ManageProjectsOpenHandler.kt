/*
 * Returns a callback that sets manageProjects to true; repeated calls keep it true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private fun manageProjectsOpenHandler(
    manageProjects: MutableState<Boolean>,
): () -> Unit = {
    manageProjects.value = true
}
