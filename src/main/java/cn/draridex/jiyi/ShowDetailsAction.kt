/*
 * Function object that sets the held MutableState flag to true; repeated calls leave it true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ShowDetailsAction(
    private val detailsDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        detailsDelegate.value = true
    }

}
