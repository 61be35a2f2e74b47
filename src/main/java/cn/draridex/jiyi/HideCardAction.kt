/*
 * Closes the card by setting the shared show-card state to false whenever it is invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class HideCardAction internal constructor(private val showCardDelegate: MutableState<Boolean>) : Lambda<Unit>(0), Function0<Unit> {
    override operator fun invoke() {
        showCardDelegate.value = false
    }
}
