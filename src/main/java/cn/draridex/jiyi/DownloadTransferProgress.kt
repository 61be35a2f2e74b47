/*
 * Applies one download progress count to the model state.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyRecording

/**
 * Does nothing when id differs from model.epoch or another session is downloading; id 3 against
 * epoch 4 leaves state unchanged.
 */
internal suspend fun downloadTransferProgress(id: Long, model: LegacyAlbetoModel, entry: LegacyRecording, received: Long) { if (id == model.epoch) { val state = model.state.value; if (state.downloading == entry.session) model.mutable.value = state.copy(downloadProgress = received) } }
