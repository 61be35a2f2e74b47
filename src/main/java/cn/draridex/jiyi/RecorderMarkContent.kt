/*
 * Renders the mark control's contents in a row: an 18 dp icon, a 4 dp gap, then a label. The
 * icon's size animates through MarkScaleLayer, which feeds markScale into the graphics layer.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class RecorderMarkContent(
    private val state: RecordingSnapshot,
    private val markScale: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Scaling in the graphics layer changes only how the icon is drawn. It keeps its 18 dp
        // slot in the row, so the gap and label do not shift while it animates.
        Icon(
            painter = painterResource(R.drawable.ic_record_mark),
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .graphicsLayer(MarkScaleLayer(markScale)),
        )
        Spacer(modifier = Modifier.width(4.dp))
        // With no marks the label is just the mark string. Otherwise " · " and the count are
        // appended, e.g. three marks give the string plus " · 3". The label is centred and allowed
        // up to two lines.
        Text(
            text = stringResource(R.string.recording_mark) +
                if (state.marks.isEmpty()) "" else " · ${state.marks.size}",
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            maxLines = 2,
        )
    }

}
