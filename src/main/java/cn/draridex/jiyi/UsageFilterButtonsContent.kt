/*
 * Draws two text buttons into a flow row: one reloads usage data through the shared page and
 * refresh counters, and one opens help.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class UsageFilterButtonsContent(
    private val page: MutableIntState,
    private val refresh: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val help: MutableState<Boolean>
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // A fresh ReloadAction is built on every recomposition, but it holds the same state
        // objects, so it always acts on their current values.
        RecorderTextButton(
            onClick = ReloadAction(
                page = page,
                refresh = refresh
            ),
            enabled = !loading.value
        ) {
            Text(stringResource(R.string.usage_refresh))
        }
        RecorderTextButton(
            onClick = HelpAction(help)
        ) {
            Text(stringResource(R.string.usage_help))
        }
    }
}

/**
 * Reloads from the first page; the refresh counter changes even when page already was 1, so the
 * fetch runs again.
 */
private class ReloadAction(
    private val page: MutableIntState,
    private val refresh: MutableIntState
) : () -> Unit {
    override fun invoke() {
        page.intValue = 1
        refresh.intValue++
    }
}

/** Opens the usage help. */
private class HelpAction(private val help: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        help.value = true
    }
}
