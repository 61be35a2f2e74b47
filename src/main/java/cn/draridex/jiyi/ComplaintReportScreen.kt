/*
 * Shows a complaint screen with contact channels, a category radio group, three length-capped text
 * fields, a submit button and, for signed-in users only, a list of their earlier complaints. The
 * category and the form text survive configuration changes through rememberSaveable, while the
 * busy flag, the error and the history reset. Submitting runs ComplaintValidation first, then
 * SavedContentReview.allow, and only after both posts to "/complaints" through AccountRepository.
 * On success it clears the description and target and reloads the history. While busy is true,
 * every input, the submit button and the detail page are disabled.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ComplaintReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once with an unkeyed remember, so a sign-in that happens while this screen stays
    // composed is not seen and the history stays hidden until the screen is recreated.
    val signedIn = remember { AccountSession.read(context) != null }
    // Defaults to the first key in categories, so one radio button is always selected.
    var category by rememberSaveable { mutableStateOf("illegal_content") }
    var contact by rememberSaveable { mutableStateOf("") }
    var target by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // These use plain remember, so after a configuration change any shown error disappears and the
    // history is empty until the LaunchedEffect fetches it again.
    var busy by remember { mutableStateOf(false) }
    var list by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Holds a string resource id, and 0 means no message. ComplaintValidation.validate returns
    // such an id, or null when the form is acceptable.
    var error by remember { mutableIntStateOf(0) }

    // Fetches the user's past complaints; failures leave the current list unchanged.
    fun loadHistory() {
        if (!signedIn) return
        scope.launch {
            runCatching {
                // The identity mapper keeps each element of the "complaints" array as the
                // JSONObject the server sent.
                AccountRepository(context).call("/complaints").getJSONArray("complaints").toObjectList { it }
            }.onSuccess { list = it }
        }
    }

    // Keyed on signedIn, which never changes after the first composition, so the history loads
    // once each time this screen enters composition.
    LaunchedEffect(signedIn) { loadHistory() }
    // Each pair maps the key sent to the server as "category" to its label resource, and list
    // order is display order.
    val categories = listOf(
        "illegal_content" to R.string.complaint_cat_illegal,
        "false_positive" to R.string.complaint_cat_appeal,
        "privacy" to R.string.complaint_cat_privacy,
        "other" to R.string.complaint_cat_other,
    )
    RecorderDetailPage(stringResource(R.string.complaint_title), onBack, backEnabled = !busy) {
        RecorderSettingsGroup(stringResource(R.string.complaint_channels_title)) {
            RecorderSettingsRow(
                icon = R.drawable.ic_settings_info,
                title = stringResource(R.string.complaint_hotline_label),
                value = "555-0100",
                onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-0100"))) }
            )
            RecorderSettingsDivider()
            RecorderSettingsRow(
                icon = R.drawable.ic_settings_diagnostics,
                title = stringResource(R.string.complaint_email_label),
                value = "complaints@mail.example",
                onClick = { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:complaints@mail.example"))) }
            )
        }
        Text(
            text = stringResource(R.string.complaint_sla_notice),
            color = recorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
        RecorderSettingsGroup(stringResource(R.string.complaint_category_title)) {
            Column(Modifier.fillMaxWidth().selectableGroup()) {
                // Dividers go only between rows, because index 0 is skipped, so the four
                // categories produce three dividers.
                categories.forEachIndexed { index, (key, label) ->
                    if (index > 0) {
                        RecorderSettingsDivider()
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .selectable(
                                selected = category == key,
                                role = Role.RadioButton,
                                enabled = !busy,
                                onClick = { category = key; error = 0 }
                            )
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // onClick is null because the whole Row is the selectable target, which
                        // keeps it a single click target for touch and accessibility.
                        RadioButton(category == key, null, enabled = !busy)
                        Text(stringResource(label), Modifier.weight(1f), color = recorderInk)
                    }
                }
            }
        }
        // An edit that would exceed the cap is dropped whole rather than truncated. For example, a
        // paste that makes the text 101 characters leaves the field as it was. The caps below are
        // 160 for target and 2000 for description.
        OutlinedTextField(contact, { if (it.length <= 100) { contact = it; error = 0 } }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text(stringResource(R.string.complaint_contact_label)) })
        // Editing target does not clear error, since target is not passed to validate.
        OutlinedTextField(target, { if (it.length <= 160) target = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text(stringResource(R.string.complaint_target_label)) })
        OutlinedTextField(description, { if (it.length <= 2000) { description = it; error = 0 } }, Modifier.fillMaxWidth(), enabled = !busy, minLines = 3, maxLines = 8, label = { Text(stringResource(R.string.complaint_description_label)) })
        // Guarded because stringResource cannot resolve id 0.
        if (error != 0) Text(stringResource(error), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        RecorderActionButton(stringResource(if (busy) R.string.complaint_submitting else R.string.complaint_submit), {
            // Validation sees the untrimmed contact and description, while the request below sends
            // trimmed values.
            val problem = ComplaintValidation.validate(category, contact, description)
            if (problem != null) {
                error = problem
            } else if (SavedContentReview.allow(context, contact.trim(), target.trim(), description.trim())) {
                scope.launch {
                    // Set inside the coroutine, and while it is true the inputs and the button are
                    // disabled and the button shows the submitting label.
                    busy = true
                    try {
                        AccountRepository(context).call(
                            "/complaints",
                            "POST",
                            JSONObject()
                                .put("category", category)
                                .put("contact", contact.trim())
                                .put("targetRef", target.trim())
                                .put("description", description.trim())
                        )
                        // Contact and category are kept, so another complaint can be filed without
                        // entering them again.
                        description = ""
                        target = ""
                        TopToast.show(context.getString(R.string.complaint_submitted))
                        // loadHistory launches its own coroutine, so this one reaches finally
                        // without waiting for the refresh.
                        loadHistory()
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope, for example when the screen
                        // leaves composition, does not show a failure. The finally block still
                        // runs.
                        throw e
                    } catch (e: Exception) {
                        // Only an AccountException with a non-blank reason is mapped through
                        // accountError. Any other exception, or a blank reason, gets the generic
                        // failure string.
                        val reason = (e as? AccountException)?.reason.orEmpty()
                        val message = if (reason.isNotBlank()) {
                            context.getString(accountError(reason))
                        } else {
                            context.getString(R.string.complaint_submit_failed)
                        }
                        // The same text fills both headline and detail.
                        RecorderFeedback.show(
                            RecorderFailure(
                                owner = "complaint-submit",
                                summary = message,
                                detail = message
                            )
                        )
                    } finally {
                        // Runs after success, failure and cancellation alike, so the form is never
                        // left disabled.
                        busy = false
                    }
                }
            }
        }, enabled = !busy)
        // Nothing is drawn for a signed-out user, and nothing is drawn while the history is empty
        // after a failed fetch.
        if (list.isNotEmpty()) {
            Text(stringResource(R.string.complaint_history_title), color = recorderInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Uses the default locale current at creation and is rebuilt only when context
            // changes.
            val format = remember(context) {
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            }
            list.forEach { item ->
                Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = recorderSurface) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Any other value, including a missing field (which optString returns as
                        // ""), is shown as pending.
                        val status = when (item.optString("status")) {
                            "processing" -> R.string.complaint_status_processing
                            "resolved" -> R.string.complaint_status_resolved
                            "rejected" -> R.string.complaint_status_rejected
                            else -> R.string.complaint_status_pending
                        }
                        Text(
                            "${format.format(Date(item.optLong("createdAt")))} · ${stringResource(status)}",
                            color = recorderDarkGreen,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(item.optString("description"), color = recorderInk, style = MaterialTheme.typography.bodyMedium)
                        val resolution = item.optString("resolution")
                        // The resolution line appears only when the server supplied non-blank
                        // text.
                        if (resolution.isNotBlank()) Text(resolution, color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
