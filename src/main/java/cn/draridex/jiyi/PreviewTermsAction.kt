/*
 * Parses the given terms text with previewTerms and stores the result in the preview state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class PreviewTermsAction(
    private val terms: String,
    private val preview: MutableState<TermPreview>,
) : () -> Unit {
    override fun invoke() {
        setPreview(preview, previewTerms(terms))
    }
}
