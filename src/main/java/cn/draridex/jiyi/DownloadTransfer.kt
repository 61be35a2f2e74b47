/*
 * Downloads a recording into a part file, passing each received byte count to
 * downloadTransferProgress.
 */
package cn.draridex.jiyi

import androidx.lifecycle.viewModelScope
import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import cn.draridex.jiyi.plaudlegacy.LegacyRecording
import java.io.File
import kotlinx.coroutines.launch

/**
 * The progress write runs on the model's viewModelScope, not in the download callback itself, and
 * id is carried along for the epoch check.
 */
private suspend fun downloadTransfer(
    link: LegacyConnection,
    entry: LegacyRecording,
    part: File,
    model: LegacyAlbetoModel,
    id: Long,
) = link.download(entry, part) { received -> model.viewModelScope.launch { downloadTransferProgress(id, model, entry, received) } }
