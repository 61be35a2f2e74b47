/*
 * Turns raw error text into user-facing diagnostics. A keyword check flags network failures. A
 * composable shows a summary plus optional expandable details, which are redacted before they are
 * shown or copied. A helper opens the app's system settings page and shows a toast if that fails.
 */
package cn.draridex.jiyi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Each fixed substring is matched case-insensitively, so "java.net.UnknownHostException: foo" hits
 * "UnknownHost" and returns true, while an empty message matches nothing and returns false.
 */
fun isNetworkFailure(message: String): Boolean = listOf(
    "Unable to resolve host", "UnknownHost", "Failed to connect", "Connection refused",
    "Network is unreachable", "SocketTimeout", "Read timed out", "Connect timed out",
    "No address associated"
).any { message.contains(it, ignoreCase = true) }

@Composable
fun DiagnosticErrorBody(message: String, summary: String) {
    val context = LocalContext.current
    // Keyed on message, so a new error starts with its details collapsed again.
    var expanded by remember(message) { mutableStateOf(false) }
    Column {
        Text(summary)
        // The details toggle appears only when the raw message differs from the summary and has
        // visible text.
        if (summary != message && message.isNotBlank()) {
            RecorderTextButton(
                onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(stringResource(R.string.ux_error_show_details))
            }
            if (expanded) {
                // The message is redacted once and reused for both the on-screen text and the
                // clipboard, so both hold the same masked string.
                val safeMessage = redactDiagnostic(message)
                SelectionContainer { Text(safeMessage, style = MaterialTheme.typography.bodySmall) }
                RecorderTextButton(
                    onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.ux_error_copy), safeMessage))
                        TopToast.show(context.getString(R.string.message_copied))
                    }, modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(stringResource(R.string.ux_error_copy))
                }
            }
        }
    }
}

// Masks bearer tokens and key=value style secrets before the message is shown or copied.
fun redactDiagnostic(message: String): String = message
    .replace(Regex("(?i)(Bearer\\s+)[A-Za-z0-9._~+/=-]+"), "$1[redacted]")
    .replace(Regex("(?i)((?:token|password|secret|authorization|api[_-]?key)\\s*[=:]\\s*)[^\\s,;]+"), "$1[redacted]")

fun openAppPermissions(context: Context) {
    // startActivity can throw when no activity handles the intent; the failure becomes a toast
    // instead of a crash.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        )
    }.onFailure { TopToast.show(context.getString(R.string.recording_settings_unavailable)) }
}
