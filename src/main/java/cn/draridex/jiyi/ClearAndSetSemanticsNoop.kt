/*
 * A semantics lambda that sets no properties and ignores its receiver.
 */
package cn.draridex.jiyi

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object ClearAndSetSemanticsNoop : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) = Unit
}
