/*
 * Draws the edit icon in the recorder's dark green, 20dp in compact layouts and 24dp otherwise,
 * using the edit label as its accessibility description.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class EditIcon(
    private val editLabel: String,
    private val compact: Boolean
) {
    @Composable
    fun Content() {
        // compact changes only the size, never the tint or the drawable.
        Icon(
                painter = painterResource(R.drawable.ic_chat_new),
                contentDescription = editLabel,
                modifier = Modifier.size(if (compact) 20.dp else 24.dp),
                tint = recorderDarkGreen
        )
    }
}
