/*
 * Shows a membership page inside RecorderDetailPage: a loading skeleton while error is blank,
 * otherwise the error text with a retry button.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank

@Composable
fun MembershipLoadingPage(
    title: String,
    error: String,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    // Only title and onBack are forwarded, with an empty actions lambda.
    RecorderDetailPage(title = title, onBack = onBack, actions = { }) {
        // The 240dp minimum height gives the skeleton and the error view the same centred area, so
        // switching between them does not shrink the page.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp),
            contentAlignment = Alignment.Center
        ) {
            // A blank error means the data is still loading
            if (error.isBlank()) {
                // A whitespace-only error such as " " also shows the skeleton, since isBlank is
                // true for it.
                LoadingSkeleton { }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    Text(error, color = recorderMuted)
                    // Tapping only calls onRetry; the caller must clear error for the skeleton to
                    // return.
                    RecorderActionButton(
                        text = stringResource(R.string.recording_retry),
                        onClick = onRetry,
                    )
                }
            }
        }
    }
}
