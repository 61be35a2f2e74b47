/*
 * Writes the given flag into historyManagingProjects, switching project management on or off.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ManagingProjectsToggle(
    private val historyManagingProjects: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { historyManagingProjects.value = value }
}
