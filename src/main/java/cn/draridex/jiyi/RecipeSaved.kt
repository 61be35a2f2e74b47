/*
 * Keeps the in-memory recipe and the stored recipe in step by writing the same value to both.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RecipeSaved(private val prefs: NotebookPreferences, private val recipe: MutableState<RecordingRecipe>) : (RecordingRecipe) -> Unit { override fun invoke(next: RecordingRecipe) { recipe.value = next; prefs.saveRecipe(next) }
}
