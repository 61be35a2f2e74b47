/*
 * Adds the pending project name through the preferences; on success it reloads the projects, makes
 * the trimmed name the move destination on the projects page or else loads and saves a recipe for
 * it, then clears the pending name; on refusal it shows an invalid-project toast.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState

private class ProjectAddAction(private val prefs: NotebookPreferences, private val context: Context, private val newProject: MutableState<String?>, private val projects: MutableState<List<String>>, private val page: MutableState<String>, private val destination: MutableState<String>, private val recipe: MutableState<RecordingRecipe>) : () -> Unit { override fun invoke() { if (prefs.addProject(newProject.value.orEmpty())) { val name = newProject.value!!.trim(); projects.value = prefs.projects(); if (page.value == "projects") destination.value = name else { recipe.value = prefs.forProject(name); prefs.saveRecipe(recipe.value) }; newProject.value = null } else TopToast.show(context.getString(R.string.project_invalid)) }
}
