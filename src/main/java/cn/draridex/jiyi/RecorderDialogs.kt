/*
 * Renders a recorder dialog as a rounded Material surface inside a Compose Dialog, with a title, a
 * body and an action row stacked top to bottom. The caller's configuration, density, layout
 * direction and context are captured before the Dialog opens and provided again inside it. The
 * surface height is capped relative to the screen, and the body fills whatever height is left
 * between title and actions so the actions stay reachable when the text is long.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * confirmRole and horizontal are not read here; they pass straight to RecorderDialogActions along
 * with both buttons, and a null dismissButton is passed on as null.
 */
@Composable
@Suppress("LongParameterList")
fun RecorderDialogSurface(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)?,
    confirmRole: RecorderActionRole,
    horizontal: Boolean = true,
    scrollBody: Boolean = true,
) {
    // Read from the caller's composition before entering the Dialog; on an 800dp tall screen the
    // cap is 656dp.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.82f).dp
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val context = LocalContext.current

    Dialog(onDismissRequest = onDismissRequest) {
        // Carry the caller's configuration, density, direction and context into the dialog window.
        CompositionLocalProvider(
            LocalConfiguration provides configuration,
            LocalDensity provides density,
            LocalLayoutDirection provides layoutDirection,
            LocalContext provides context,
        ) {
            // imePadding lets the surface shrink when the keyboard opens, on top of the height
            // cap.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .imePadding(),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    CompositionLocalProvider(
                        LocalContentColor provides MaterialTheme.colorScheme.onSurface,
                    ) {
                        ProvideTextStyle(MaterialTheme.typography.titleLarge) {
                            title()
                        }
                    }
                    // weight with fill = false lets the body grow only to its own height, yet
                    // shrink once the column reaches its cap, keeping title and actions on screen.
                    // Pass scrollBody = false when the body scrolls itself, since verticalScroll
                    // measures its child with unbounded height.
                    Box(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .then(if (scrollBody) Modifier.verticalScroll(rememberScrollState()) else Modifier),
                    ) {
                        // The body gets onSurfaceVariant and bodyMedium, a lower-emphasis look
                        // than the title's onSurface and titleLarge.
                        CompositionLocalProvider(
                            LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant,
                        ) {
                            ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                                text()
                            }
                        }
                    }
                    RecorderDialogActions(confirmButton, dismissButton, confirmRole, horizontal)
                }
            }
        }
    }
}
