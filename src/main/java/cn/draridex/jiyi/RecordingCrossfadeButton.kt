/*
 * Fills the pause/resume button with an icon and matching label. It crossfades over 150 ms
 * whenever the snapshot's paused flag flips, so both looks blend briefly instead of snapping.
 */
package cn.draridex.jiyi

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecordingCrossfadeButton(private val state: RecordingSnapshot) {
    /**
     * The lambda branches on Crossfade's own paused argument, not on state.paused. This keeps the
     * outgoing frame drawing its old icon and text while it fades.
     */
    @Composable fun RowScope.Content() { Crossfade(state.paused, animationSpec = tween(150), label = "pauseControl") { paused -> Row(verticalAlignment = Alignment.CenterVertically) {
        if (paused) { Icon(painterResource(R.drawable.ic_player_resume), contentDescription = stringResource(R.string.resume)); Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.resume), fontSize = 12.sp, softWrap = false, maxLines = 2)
        } else { Icon(painterResource(R.drawable.ic_player_pause), contentDescription = stringResource(R.string.pause)); Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.pause), fontSize = 12.sp, softWrap = false, maxLines = 2) }
    } } }
}
