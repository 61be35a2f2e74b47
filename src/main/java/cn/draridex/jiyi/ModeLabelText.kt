/*
 * Shows a string resource as a semibold label at least 48 dp tall with 14 dp padding, matching
 * LabelText's output.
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

private class ModeLabelText(
    private val label: Int
) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(label),
            modifier = Modifier
                .heightIn(min = 48.dp)
                .padding(14.dp),
            fontWeight = FontWeight.SemiBold
        )
    }
}
