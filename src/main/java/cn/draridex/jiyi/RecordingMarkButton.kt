/*
 * Draws the inside of the mark button: an 18 dp mark icon that pulses by an animated scale, a 4 dp
 * gap, then a label counting the marks taken.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.Animatable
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

/**
 * markScale is owned and animated by the caller; this class only reads its current value.
 */
internal class RecordingMarkButton(private val state: RecordingSnapshot, private val markScale: Animatable<Float, AnimationVector1D>) {
    @Composable fun RowScope.Content() {
        Icon(painterResource(R.drawable.ic_record_mark), contentDescription = null,
            modifier = Modifier.size(18.dp).graphicsLayer { scaleX = markScale.value; scaleY = markScale.value })
        Spacer(Modifier.width(4.dp))
        // With no marks this shows only the label; with three marks it reads "<label> · 3".
        Text(stringResource(R.string.recording_mark) + (if (state.marks.isEmpty()) "" else " · " + state.marks.size),
            fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2)
    }
}
