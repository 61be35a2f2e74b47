/*
 * Draws the trailing clear button for the attachment search field, which empties the shared query
 * state when pressed.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.AttachmentPoolSearchTrailing(query: MutableState<String>) {
    // Clear button only while there is something to clear.
    if (query.value.isNotEmpty()) {
        // Remembered per query state, so the button receives the same lambda across
        // recompositions. Setting the empty string fails the isNotEmpty check, so the button
        // removes itself.
        val clear = remember(query) { { query.value = "" } }
        RecorderIconButton(clear) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = stringResource(R.string.clear_search),
            )
        }
    }
}
