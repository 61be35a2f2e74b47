/*
 * A centered text slot with its label fixed at construction. Because invoke() is a RowScope
 * extension, it can only be called inside a Row-scoped content block, such as a button's content.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal class PhoneLabelContent(
    private val phoneLabel: String,
) {

    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = phoneLabel,
            textAlign = TextAlign.Center,
        )
    }
}
