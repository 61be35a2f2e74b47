/*
 * Stores the chosen move destination, turning a null choice into an empty string.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class DestinationChangeAction(
    private val destination: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(it: String?) {
        setDestination(destination, it.orEmpty())
    }
}
