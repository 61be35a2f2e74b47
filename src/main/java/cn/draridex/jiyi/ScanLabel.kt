/*
 * Composable row content that labels the scan button from the observed scanning flag. The flag is
 * read inside composition, so the label changes whenever scanning changes.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

private class ScanLabel(
    private val state: State<LegacyAlbetoState>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            stringResource(
                if (state.value.scanning) {
                    cn.draridex.jiyi.R.string.card_stop_scan
                } else {
                    cn.draridex.jiyi.R.string.card_scan
                },
            ),
        )
    }
}
