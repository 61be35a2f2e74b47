/*
 * Shows a connection failure in a dismissible alert whose body is selectable and scrolls, passing
 * DiagnosticErrorBody both the raw message and a shorter summary. The close button and any dismiss
 * request both call onDismiss.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ConnectionErrorDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { RecorderTextButton(onDismiss) { Text("关闭") } },
        title = { Text("网络密钥链路失败") },
        text = {
            SelectionContainer {
                // The 360.dp height cap makes long messages scroll inside the dialog instead of
                // stretching it.
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    DiagnosticErrorBody(
                        message,
                        when {
                            // Branches are checked in order, so a network failure wins even if the
                            // message also has a Bluetooth marker.
                            isNetworkFailure(message) -> stringResource(R.string.ux_network_error)
                            // Keeps the text before the marker, e.g. "Route lost [Bluetooth
                            // diagnostics] x" gives "Route lost"; blank text falls back to
                            // headset_route_failed.
                            message.contains("[Bluetooth diagnostics]") -> message.substringBefore("[Bluetooth diagnostics]").trim().ifBlank { stringResource(R.string.headset_route_failed) }
                            message.contains("Exception") || message.contains("HTTP ") -> stringResource(R.string.status_failed)
                            else -> message
                        },
                    )
                }
            }
        },
        role = RecorderActionRole.NEUTRAL,
    )
}
