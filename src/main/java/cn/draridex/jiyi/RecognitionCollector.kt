/*
 * Recognises speakers in eligible history records whenever combined state arrives, one record at a
 * time under the controller's mutex; keys in attempted and in the library's completed map prevent
 * repeats.
 */
package cn.draridex.jiyi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * 识别收集器
 */
internal class RecognitionCollector(private val controller: VoiceprintController) : FlowCollector<Triple<List<HistoryRecord>, VoiceprintLibrary, Set<String>>?> {
    override suspend fun emit(value: Triple<List<HistoryRecord>, VoiceprintLibrary, Set<String>>?) {
        val (records, state, active) = value ?: return
        // Needs the library enabled and at least one profile with this exact model id.
        if (!state.enabled || state.profiles.none { it.model == "camplus-zh-en-advanced-16k-v1" }) return
        if (!controller.activeOwner()) return
        records.filter { !it.isExample && it.deletedAt == 0L && it.result.segments.isNotEmpty() }
            .forEach { added ->
                if (added.id in active) return@forEach
                // The key depends on the library revision, so a new revision makes earlier records
                // eligible again.
                val key = controller.signature(added, state.revision)
                if (controller.attempted[added.id] == key) return@forEach
                if (state.completed[added.id] == key) return@forEach
                // 先标记已尝试，避免同一条记录反复触发识别
                controller.attempted[added.id] = key
                // Records marked above stay skipped even when no speaker is anonymous.
                if (!added.result.segments.any { controller.anonymous(it.speaker) }) return@forEach
                try {
                    controller.mutex.withLock { controller.recognizeLocked(added, true) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 单条记录识别失败不影响后续记录
                }
            }
    }
}
