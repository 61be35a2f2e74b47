/*
 * Adds an AI-generated-content notice to text that users copy, and a generated label to topic
 * titles. labeledAiText appends a notice string to non-blank text. AigcClipboard swaps the
 * composition's clipboard for a wrapper that passes every copied string through labeledAiText,
 * using the transcript, translation or general notice. AigcSelection puts that wrapper around a
 * SelectionContainer, so selected text gets labeled when it is copied.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString

fun Context.openServiceAgreement() = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppRegionConfig.serviceAgreementUrl)))

/**
 * Appends the notice after a blank line, so "Hi" with notice "N" becomes "Hi\n\nN". "Hi\n\nN  "
 * stays unchanged because trailing whitespace is trimmed before the check, which stops repeated
 * copies from stacking notices; blank text is returned untouched.
 */
fun labeledAiText(text: String, notice: String): String = if (text.isNotBlank() && !text.trimEnd().endsWith(notice)) "$text\n\n$notice" else text

fun Context.labeledAiText(text: String): String = labeledAiText(text, getString(R.string.aigc_copy_notice))

/**
 * True only when the user has set no custom subtitle and the subtitle derived from result is
 * non-blank.
 */
fun HistoryRecord.hasGeneratedTopic(): Boolean = customSubtitle.isNullOrBlank() && result.topicSubtitle().isNotBlank()

@Composable
fun HistoryRecord.labeledTopicTitle(): String {
    val subtitle = topicSubtitle()
    // Uses the record name when there is no subtitle.
    val base = subtitle.ifBlank { name }
    return if (hasGeneratedTopic()) "$base · ${stringResource(R.string.aigc_generated_label)}" else base
}

@Composable
fun AigcSelection(
    transcript: Boolean = false,
    translated: Boolean = false,
    content: @Composable () -> Unit
) = AigcClipboard(transcript, translated) { SelectionContainer(content = content) }

@Composable
fun AigcClipboard(
    transcript: Boolean = false,
    translated: Boolean = false,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // When disabled, content runs with the inherited clipboard unchanged.
    if (!enabled) return content()
    val original = LocalClipboardManager.current
    val message = stringResource(
        when {
            transcript -> R.string.aigc_transcript_notice
            translated -> R.string.aigc_translation_notice
            else -> R.string.aigc_copy_notice
        }
    )
    // Rebuilt only when the clipboard or message changes; all other ClipboardManager calls
    // delegate to original, and setText passes on plain text only, so styling spans are dropped.
    val labeled = remember(original, message) {
        object : ClipboardManager by original {
            override fun setText(annotatedString: AnnotatedString) =
                original.setText(AnnotatedString(labeledAiText(annotatedString.text, message)))
        }
    }
    CompositionLocalProvider(LocalClipboardManager provides labeled, content = content)
}
