/*
 * Inserts a sample recording into the view model's history repository, using the given context.
 */
package cn.draridex.jiyi

import android.content.Context

private class SampleRecordingAdd(private val context: Context, private val model: RecorderViewModel) : () -> Unit { override fun invoke() { SampleRecording.add(context, model.historyRepository) }
}
