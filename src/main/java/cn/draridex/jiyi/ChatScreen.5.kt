/*
 * Renders the assistant's "working" chat bubble and turns message ids into clock-time labels.
 * SearchingBubble picks its status text from the readingFiles flag first and then from the
 * NoteQaProgress stage. messageTime reads a trailing number from an id and returns null when that
 * number is not a time.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows a left-aligned assistant label above a bubble with an indeterminate spinner and one line
 * of status text.
 */
@Composable
private fun SearchingBubble(readingFiles: Boolean, progress: NoteQaProgress) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            stringResource(R.string.chat_assistant), modifier = Modifier.padding(bottom = 4.dp), color = recorderMuted,
            fontSize = 14.4.sp, fontWeight = FontWeight.Medium,
        )
        Row(verticalAlignment = Alignment.Top) {
            // The small top-start corner makes the bubble point up toward the label, like a speech
            // bubble.
            Surface(shape = RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp), color = recorderSurface, shadowElevation = 1.dp) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = recorderGreen, strokeWidth = 2.dp)
                    Spacer(Modifier.width(9.dp))
                    // readingFiles overrides any stage. Only the qa_reading_all stage gets format
                    // arguments: completed 3 and total 10 are passed as its two values. Every
                    // other stage string is resolved with no arguments.
                    Text(
                        if (readingFiles) stringResource(R.string.chat_reading_file) else if (progress.stage == R.string.qa_reading_all) stringResource(progress.stage, progress.completed, progress.total) else stringResource(progress.stage),
                        color = recorderInk, fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

// The part after the last '-' is taken as epoch milliseconds; smaller values are not treated as times.
internal fun messageTime(messageId: String): String? =
    messageId.substringAfterLast('-').toLongOrNull()?.let {
        // An id with no '-' is parsed whole, and a suffix that is not a number gives null. A
        // suffix of "42" falls below the threshold and also gives null. A valid value is formatted
        // as HH:mm in the device's default locale and time zone.
        if (it < 1_000_000_000_000L) null else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it))
    }
