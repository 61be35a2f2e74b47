/*
 * Shows the long-audio retry confirmation dialog only while the model's longRetryConfirmation
 * holds a value. Dismissing or cancelling clears it to null, and confirming hands off to
 * confirmLongRetry.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
fun LongAudioRetryDialog(model: RecorderViewModel) {
    val pending by model.longRetryConfirmation.collectAsState()
    // A null value means no retry is waiting for confirmation, so nothing is drawn.
    pending ?: return
    RecorderAlertDialog(
        onDismissRequest = { model.longRetryConfirmation.value = null },
        title = { Text("重新转录长音频") },
        text = {
            Column {
                // Warns that the retry removes the existing chapters and overwrites the original
                // text.
                Text("重新转录会移除原长音频章节，并把分段历史重置为这一次的结果。当前与原始转录内容都会按新音频重新生成。")
                Text("确认后会移除原有章节并覆盖原始文本。", color = recorderMuted)
            }
        },
        confirmButton = { RecorderTextButton(onClick = model::confirmLongRetry) { Text("确认重试") } },
        dismissButton = { RecorderTextButton(onClick = { model.longRetryConfirmation.value = null }) { Text("取消") } },
    )
}
