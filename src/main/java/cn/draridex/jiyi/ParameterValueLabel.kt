/*
 * Shows one ParameterValue's value as medium body text in recorderInk, keeping no state beyond the
 * item it was built with.
 */
package cn.draridex.jiyi

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ParameterValueLabel(
    private val item: ParameterValue
) {
    @Composable
    fun Content() {
        Text(
            text = item.value,
            color = recorderInk,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
