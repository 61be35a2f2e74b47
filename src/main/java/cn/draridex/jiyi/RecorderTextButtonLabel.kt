/*
 * Renders a button's row content as a single centred text showing the card label.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

private class RecorderTextButtonLabel(private val cardLabel: String) {
    /**
     * The RowScope receiver matches a button content slot; the body does not use it.
     */
    @Composable fun RowScope.Content() {
        Text(text = cardLabel, textAlign = TextAlign.Center)
    }
}
