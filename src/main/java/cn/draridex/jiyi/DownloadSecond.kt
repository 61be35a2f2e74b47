/*
 * Downloads one recording into a file and copies each received byte count into the model's
 * downloadProgress.
 */
package cn.draridex.jiyi

import androidx.lifecycle.viewModelScope
import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import cn.draridex.jiyi.plaudlegacy.LegacyRecording
import java.io.File
import kotlinx.coroutines.launch

/**
 * Each callback launches on viewModelScope and writes only while id equals model.epoch and the
 * state is still downloading this entry's session.
 */
private suspend fun downloadSecond(
    link: LegacyConnection,
    entry: LegacyRecording,
    second: File,
    model: LegacyAlbetoModel,
    id: Long,
) = link.download(entry, second) { received -> model.viewModelScope.launch { if (id == model.epoch) { val state = model.state.value; if (state.downloading == entry.session) model.mutable.value = state.copy(downloadProgress = received) } } }
