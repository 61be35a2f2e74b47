/*
 * Two text buttons for a flow row, which act only on the state holders they are given. The first
 * returns to page 1 and bumps a refresh counter, so anything keyed on that counter runs again. It
 * stays disabled while loading is true. The second opens help by setting its flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class FlowRowButtons(
    private val page: MutableIntState,
    private val refresh: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val help: MutableState<Boolean>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Setting the page before the counter changes means a reload triggered by the counter
        // starts from page 1.
        RecorderTextButton(
            onClick = {
                page.intValue = 1
                refresh.intValue = refresh.intValue + 1
            },
            enabled = !loading.value,
        ) { Text(text = stringResource(R.string.usage_titles)) }
        // This button is never disabled, so help stays reachable during loading.
        RecorderTextButton(
            onClick = { help.value = true },
        ) { Text(text = stringResource(R.string.usage_help)) }
    }
}
