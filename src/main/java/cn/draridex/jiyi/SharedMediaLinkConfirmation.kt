/*
 * Shows a save-or-cancel dialog that lists every URL in a shared media link request, and holds it
 * back until RecorderFeedback reports no other open dialogs. Both buttons only call the given
 * callbacks, so the caller owns closing the dialog and acting on the request.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun SharedMediaLinkConfirmation(
    request: SharedMediaLinkRequest,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // This starts false and is only ever set to true, so once shown the dialog stays up even if
    // other dialogs open later.
    var showing by remember { mutableStateOf(false) }
    val otherDialogs = RecorderFeedback.otherDialogs
    // Only show once no other dialog is open
    LaunchedEffect(otherDialogs) {
        // The effect restarts whenever the count changes, so a drop from 1 to 0 turns the dialog
        // on.
        if (otherDialogs == 0) showing = true
    }
    if (showing) RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { RecorderTextButton(onClick = onConfirm) { Text(stringResource(R.string.action_save)) } },
        dismissButton = { RecorderTextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.media_link_confirm_title)) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.media_link_share_confirm))
            // Each URL gets its own line, in the request's order.
            request.urls.forEach { Text(it) }
        } })
}
