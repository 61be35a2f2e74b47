/*
 * Draws a recording's more-actions icon in the supplied muted tint, packaged as a composable
 * lambda object so an instance can be passed wherever icon content is expected.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

internal class RecordingMoreIconContent(
    private val cardMuted: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            painter = painterResource(R.drawable.ic_record_more),
            contentDescription = stringResource(R.string.recording_more_actions),
            tint = cardMuted
        )
    }
}
