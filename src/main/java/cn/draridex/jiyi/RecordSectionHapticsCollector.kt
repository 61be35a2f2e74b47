package cn.draridex.jiyi

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Ticks once when a *different* section becomes centered while shown (not the initial one). */
internal class RecordSectionHapticsCollector(
    private val previous: Ref.ObjectRef<String>,
    private val haptics: RecordSectionHaptics,
) : FlowCollector<Pair<String?, Boolean>> {
    override suspend fun emit(value: Pair<String?, Boolean>) {
        val (sectionKey, shown) = value
        // A null previous key marks the first emission, which records the key without ticking.
        if (shown && previous.element != null && sectionKey != previous.element) {
            haptics.tick()
        }
        // Updated even while hidden.
        previous.element = sectionKey
    }
}
