/*
 * Builds a deferred callback that calls SampleRecording.add with this context and repository.
 */
package cn.draridex.jiyi

import android.content.Context

internal fun RecorderViewModel.addSampleRecording(historyContext: Context): () -> Unit {
    return { SampleRecording.add(historyContext, historyRepository) }
}
