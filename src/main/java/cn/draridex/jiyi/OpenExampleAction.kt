/*
 * Adds the sample recording to the history repository, then opens the first record marked as an
 * example.
 */
package cn.draridex.jiyi

import android.content.Context

internal class OpenExampleAction(
    private val context: Context,
    private val model: RecorderViewModel,
    private val onOpenExample: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        SampleRecording.add(context, model.historyRepository)
        // This runs after the add. If no record has isExample set, onOpenExample is not called.
        model.historyRepository.records.value.firstOrNull { record -> record.isExample }?.let { record -> onOpenExample(record.id) }
    }
}
