/*
 * Sets the terms help flag to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class HideTermsHelpAction(
    private val termsHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTermsHelp(termsHelp, false)
    }
}
