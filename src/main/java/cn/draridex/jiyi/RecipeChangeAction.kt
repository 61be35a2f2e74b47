/*
 * Applies a new recording recipe to the UI state first, then saves it to preferences.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecipeChangeAction(
    private val prefs: NotebookPreferences,
    private val recipe: MutableState<RecordingRecipe>,
) : (RecordingRecipe) -> Unit {
    override fun invoke(it: RecordingRecipe) {
        recipe.value = it
        prefs.saveRecipe(it)
    }
}
