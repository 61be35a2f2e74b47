/*
 * When invoked, stores its id as the chosen method and then marks the method list as not expanded.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SelectMethodAction(
    private val id: String,
    private val method: MutableState<String>,
    private val methodsExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        method.value = id
        methodsExpanded.value = false
    }
}
