/*
 * Reports overall progress as completed time plus this source's duration scaled by decodedUs, over
 * knownDuration, or else equal shares per source, e.g. index 1 of 4 with decodedUs 0.5 gives
 * 0.375.
 */
package cn.draridex.jiyi

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun reportMergeProgress(
    decodedUs: Double,
    progress: suspend (Double) -> Unit,
    knownDuration: Long,
    completed: Ref.LongRef,
    durations: List<Long>,
    index: Int,
    sources: List<File>
) {
    progress(if (knownDuration > 0) {
        ((completed.element + durations[index] * decodedUs) / knownDuration).coerceIn(0.0, 1.0)
    } else {
        (index + decodedUs) / sources.size
    })
}
