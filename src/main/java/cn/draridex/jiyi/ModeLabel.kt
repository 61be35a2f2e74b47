/*
 * Composable label that shows the string resource whose id it is given, in semi-bold text with
 * 14dp padding.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ModeLabel(
    private val label: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The minimum height of 48dp keeps each label at least 48dp tall.
        Text(
            text = stringResource(label),
            modifier = Modifier.heightIn(min = 48.dp).padding(14.dp),
            fontWeight = FontWeight.SemiBold,
        )
    }
}
