/*
 * Action object that, when invoked, adds a sample recording to the view model's history repository
 * using the stored context.
 */
package cn.draridex.jiyi

import android.content.Context

internal class AddSampleRecordingAction(
    private val historyContext: Context,
    private val model: RecorderViewModel
) : () -> Unit {
    override fun invoke() {
        SampleRecording.add(historyContext, model.historyRepository)
    }
}
