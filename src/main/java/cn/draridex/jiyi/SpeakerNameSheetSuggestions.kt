/*
 * Fills a lazy list with one row per suggestion. The key, content-type and row-content helpers all
 * index into the same list and share the name and saving state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class SpeakerNameSheetSuggestions(
    private val suggestions: List<String>,
    private val nameState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        val itemContent = SpeakerNameSheetItemContent(suggestions, nameState, savingState)
        // Keys are the suggestion strings themselves, so the list must hold no duplicates, because
        // Compose rejects repeated keys in one lazy list.
        lazyListScope.items(
            count = suggestions.size,
            key = SpeakerNameSheetKeyAt(SpeakerNameSheetIdentity, suggestions),
            contentType = SpeakerNameSheetContentTypeAt(SpeakerNameSheetNoKey, suggestions),
        ) { optionIndex -> itemContent(optionIndex) }
    }
}
