/*
 * Sets the terms help flag to true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ShowTermsHelpAction(
    private val termsHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTermsHelp(termsHelp, true)
    }
}
