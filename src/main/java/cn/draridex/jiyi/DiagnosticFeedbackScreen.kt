/*
 * Lets the user type a problem description and send it as diagnostic feedback. The text is capped
 * at 2000 characters. A tap runs Diagnostics.submit in a coroutine, but only when no send is in
 * progress and SavedContentReview.allow accepts the text. Success shows a toast. An error stores
 * its message in failure, which RecorderErrorEffect receives along with a callback that resets it
 * to empty. While busy is true, the field and the button are disabled.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

@Composable
fun DiagnosticFeedbackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed text across configuration changes, while busy and failure
    // use plain remember.
    val description = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf("") }
    val sent = stringResource(R.string.diagnostic_success)
    // Chooses between the network message and the generic failure message by inspecting the stored
    // error text.
    val failureText = stringResource(if (isNetworkFailure(failure.value)) R.string.ux_network_error else R.string.diagnostic_failed)
    RecorderErrorEffect("diagnostic-send", failure.value, failureText, { failure.value = "" }, titleRes = R.string.diagnostic_title)
    RecorderDetailPage(stringResource(R.string.diagnostic_title), onBack) {
        Text(stringResource(R.string.diagnostic_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            value = description.value,
            onValueChange = { if (it.length <= 2000) description.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text(stringResource(R.string.diagnostic_description)) },
            maxLines = 8,
            minLines = 3
        )
        RecorderActionButton(
            stringResource(if (busy.value) R.string.diagnostic_sending else R.string.diagnostic_send),
            {
                if (!busy.value && SavedContentReview.allow(context, description.value)) {
                    scope.launch {
                        busy.value = true
                        try {
                            Diagnostics.submit(context, description.value)
                            TopToast.show(sent)
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            // Cancellation is rethrown so that a cancelled scope is not reported
                            // as a failed send.
                            throw e
                        } catch (e: Exception) {
                            // The class name is the fallback because an empty string means no
                            // error, so an exception without a message would otherwise go
                            // unreported.
                            failure.value = e.localizedMessage ?: e.javaClass.simpleName
                        } finally {
                            // Runs on success, failure and cancellation alike, so the controls
                            // always become enabled again.
                            busy.value = false
                        }
                    }
                }
            },
            enabled = !busy.value
        )
    }
}
