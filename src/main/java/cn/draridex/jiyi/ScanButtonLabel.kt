/*
 * Composable RowScope content for the scan button's label, showing the stop-scan string while
 * scanning and the scan string otherwise.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

internal class ScanButtonLabel(
    private val state: State<AlbetoState>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading state.value during composition subscribes to it, so the label recomposes when
        // scanning flips.
        Text(
            stringResource(
                if (state.value.scanning) {
                    R.string.card_stop_scan
                } else {
                    R.string.card_scan
                }
            )
        )
    }

}
