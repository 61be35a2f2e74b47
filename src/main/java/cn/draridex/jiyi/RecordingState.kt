/*
 * Holds the latest recording snapshot for the whole process; update replaces it, and collectors
 * receive each new value.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object RecordingState {
    private val mutable = MutableStateFlow(RecordingSnapshot())
    val state: StateFlow<RecordingSnapshot> = mutable

    fun update(value: RecordingSnapshot) {
        mutable.value = value
    }
}
