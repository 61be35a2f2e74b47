/*
 * Column content that shows RecordingInputChoice for the card state captured at construction.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class SettingsScreenLambda8_1(
    private val cardState: CardUiState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        RecordingInputChoice(cardState)
    }
}
