/*
 * Stores the chosen destination, turning a null selection into an empty string.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class DestinationChanged(private val destination: MutableState<String>) : (String?) -> Unit { override fun invoke(value: String?) { destination.value = value.orEmpty() }
}
