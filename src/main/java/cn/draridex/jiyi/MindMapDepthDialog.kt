/*
 * Shows a header icon button that reports the current mind map depth and a dialog for picking a
 * depth level from 1 up to the available depth. The dialog keeps no state of its own. The
 * highlighted level comes in through `depth`, and a tap only reports the chosen level through
 * `onSelect`, so the caller must pass the new `depth` back for the highlight to move. Both the
 * close button and an outside dismissal go through `onDismiss`.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun MindMapDepthButton(
    depth: Int,
    onClick: () -> Unit
) {
    // The current depth is formatted into the content description, so screen readers announce the
    // level even though only an icon is drawn.
    RecorderHeaderIconButton(
        icon = R.drawable.ic_mindmap,
        description = stringResource(R.string.mindmap_depth_current, depth),
        onClick = onClick
    )
}

@Composable
fun MindMapDepthDialog(
    depth: Int,
    availableDepth: Int,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit
) {
    // Choosing a level does not close the dialog; only the confirm button or a dismiss request
    // does.
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RecorderTextButton(onClick = onDismiss) {
                Text(stringResource(R.string.close))
            }
        },
        title = { Text(stringResource(R.string.mindmap_depth_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(stringResource(R.string.mindmap_depth_help))
                // FlowRow wraps the options onto more lines when they don't fit, and
                // selectableGroup presents them to accessibility services as one radio group.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One option per depth level the map actually has
                    for (level in 1..availableDepth) {
                        // With depth 2 and availableDepth 4, four options appear and the second is
                        // highlighted. If depth falls outside the range, none is highlighted, and
                        // if availableDepth is below 1 the loop draws nothing.
                        val selected = depth == level
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (selected) recorderSoftGreen else recorderSurface,
                            border = BorderStroke(
                                1.dp,
                                if (selected) recorderGreen else recorderMuted.copy(alpha = 0.3f)
                            )
                        ) {
                            // The whole row is the click target, so tapping the label selects the
                            // level too.
                            Row(
                                modifier = Modifier
                                    .selectable(
                                        selected = selected,
                                        role = Role.RadioButton,
                                        onClick = { onSelect(level) }
                                    )
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // A null onClick leaves clicks to the row's selectable, so a tap
                                // on the radio reports the level only once.
                                RadioButton(selected = selected, onClick = null)
                                Text(
                                    text = stringResource(R.string.mindmap_depth_option, level)
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}
