/*
 * Shows the long-audio retry confirmation dialog only while the model's longRetryConfirmation
 * holds a value. Dismissing or cancelling clears it to null, and confirming hands off to
 * confirmLongRetry.
 */
package cn.draridex.jiyi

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
        title = { RecorderText("重新转录长音频") },
        text = {
            RecorderColumn {
                // Warns that the retry removes the existing chapters and overwrites the original
                // text.
                RecorderText("重新转录会移除原长音频章节，并把分段历史重置为这一次的结果。当前与原始转录内容都会按新音频重新生成。")
                RecorderText("确认后会移除原有章节并覆盖原始文本。", tone = RecorderTextTone.Secondary)
            }
        },
        confirmButton = { RecorderTextButton(onClick = model::confirmLongRetry) { RecorderText("确认重试") } },
        dismissButton = { RecorderTextButton(onClick = { model.longRetryConfirmation.value = null }) { RecorderText("取消") } },
    )
}
