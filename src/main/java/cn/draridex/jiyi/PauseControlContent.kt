/*
 * Draws the pause control's icon inside a row, showing the resume icon while the snapshot is
 * paused and the pause icon otherwise.
 */
package cn.draridex.jiyi

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

private class PauseControlContent(
    private val state: RecordingSnapshot,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Crossfade keys on the paused flag alone, so only a flip of that Boolean starts the 150
        // ms fade between the two icons. The icon's contentDescription is null, so the icon itself
        // carries no spoken label.
        Crossfade(
            targetState = state.paused,
            animationSpec = tween(150),
            label = "pauseControl",
        ) { paused ->
            Icon(
                painter = painterResource(
                    if (paused) R.drawable.ic_record_resume else R.drawable.ic_record_pause,
                ),
                contentDescription = null,
            )
        }

    }

}
