/*
 * Saves only the preview's valid terms under the current recipe's project before reloading the
 * recipe, then shows those terms one per line and clears the preview.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class TermsSaved(private val prefs: NotebookPreferences, private val result: TermPreview, private val recipe: MutableState<RecordingRecipe>, private val terms: MutableState<String>, private val preview: MutableState<TermPreview?>) : () -> Unit { override fun invoke() { prefs.saveTerms(recipe.value.project, result.valid); recipe.value = prefs.recipe(); terms.value = result.valid.joinToString("\n"); preview.value = null }
}
