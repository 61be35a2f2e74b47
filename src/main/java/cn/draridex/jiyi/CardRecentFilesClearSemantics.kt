/*
 * Semantics block whose body is empty, so it sets no semantics properties.
 */
package cn.draridex.jiyi

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object CardRecentFilesClearSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(p1: SemanticsPropertyReceiver) {
    }
}
