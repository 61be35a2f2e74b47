/*
 * Shows the chosen day inside the usage_selected_day string, after passing it through usageDate.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class SelectedDayText(
    private val day: MutableState<String>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading day.value during composition makes this text recompose whenever the selected day
        // changes.
        Text(stringResource(R.string.usage_selected_day, usageDate(day.value)))
    }
}
