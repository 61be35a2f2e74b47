/*
 * Loads the recipe for the selected project, treating null as an empty name, and persists that
 * recipe immediately.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RecipeProjectChanged(private val prefs: NotebookPreferences, private val recipe: MutableState<RecordingRecipe>) : (String?) -> Unit { override fun invoke(selected: String?) { recipe.value = prefs.forProject(selected.orEmpty()); prefs.saveRecipe(recipe.value) }
}
