/*
 * Sets the project whose terms are being edited, turning null into an empty string.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class TermsProjectChangeAction(
    private val termsProject: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(it: String?) {
        termsProject.value = it.orEmpty()
    }
}
