/*
 * Four composables give review screens the recorder look: a button that turns flags into a
 * RecorderActionRole and hands off to RecorderButton, a selectable radio-style chip, a bordered
 * text field whose border follows its focus, and a dialog that reports its lifetime to
 * RecorderFeedback around RecorderDialogSurface. The components share no state; each reads the
 * recorder colour values, and the text field keeps its own remembered focus flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun ReviewButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    warning: Boolean = false,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Warning takes precedence over primary, so primary=true with warning=true gives WARNING, and
    // with neither flag set the role falls back to SECONDARY.
    val role = if (warning) RecorderActionRole.WARNING else if (primary) RecorderActionRole.PRIMARY else RecorderActionRole.SECONDARY
    RecorderButton(onClick = onClick, modifier = modifier, enabled = enabled, role = role, content = content)
}

@Composable
internal fun ReviewChoice(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    // A selected chip swaps to the primary fill with onPrimary content and a 2dp dark green
    // border; an unselected one uses the recorder surface, muted content and a 1dp outline.
    Surface(
        onClick = onClick,
        modifier = Modifier.semantics(mergeDescendants = false) {
            this.selected = selected
            role = Role.RadioButton
        },
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.primary else recorderSurface,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else recorderMuted,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) recorderDarkGreen else recorderOutline
        )
    ) {
        // The minimum height of 44dp keeps the chip at a steady, tappable height even when the
        // label is a single short word.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            ProvideTextStyle(MaterialTheme.typography.labelLarge) { label() }
        }
    }
}

@Composable
internal fun ReviewTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    minLines: Int = 1,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    shape: Shape = RoundedCornerShape(14.dp),
    fillViewport: Boolean = false
) {
    // The focus flag is remembered per call site, set by onFocusChanged on the inner field, and
    // drives the outer border's width and colour.
    var focused by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        shape = shape,
        color = recorderSurface,
        border = BorderStroke(
            width = if (focused) 2.dp else 1.dp,
            color = if (focused) recorderGreen else recorderOutline
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // When no label is given, the slot is skipped entirely, so the Column adds no 10dp gap
            // above the field.
            label?.let {
                CompositionLocalProvider(LocalContentColor provides recorderDarkGreen) {
                    ProvideTextStyle(MaterialTheme.typography.labelMedium) { it() }
                }
            }
            // The passed style's colour is always replaced with recorderInk. With fillViewport the
            // field takes the remaining Column height through weight and has no line cap.
            // Otherwise the cap is the larger of 12 and minLines, so minLines 3 gives 12, minLines
            // 20 gives 20, and maxLines never falls below minLines.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fillViewport) Modifier.weight(1f) else Modifier)
                    .heightIn(min = 32.dp)
                    .onFocusChanged { focused = it.isFocused },
                textStyle = textStyle.copy(color = recorderInk),
                cursorBrush = SolidColor(recorderGreen),
                minLines = minLines,
                maxLines = if (fillViewport) Int.MAX_VALUE else maxOf(12, minLines)
            )
        }
    }
}

@Composable
internal fun ReviewDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null,
    horizontalActions: Boolean = true
) {
    // Keyed on Unit, the effect runs once when the dialog enters composition and calls
    // dialogClosed when it leaves, so each shown dialog pairs one opened call with one closed
    // call.
    DisposableEffect(Unit) {
        RecorderFeedback.dialogOpened()
        onDispose { RecorderFeedback.dialogClosed() }
    }
    // The arguments are passed by position, so their order must match RecorderDialogSurface's
    // parameter order; the action role is fixed to PRIMARY here.
    RecorderDialogSurface(
        onDismissRequest,
        title,
        text,
        confirmButton,
        dismissButton,
        RecorderActionRole.PRIMARY,
        horizontalActions,
        false
    )
}
