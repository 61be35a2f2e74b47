/*
 * Each call returns a new MutableState<AttachmentPoolEntry?> that starts at null, and no state is
 * shared between calls.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import kotlin.jvm.functions.Function0

internal object AttachmentPoolEntryState : Function0<MutableState<AttachmentPoolEntry?>> {
    override fun invoke(): MutableState<AttachmentPoolEntry?> {
        return mutableStateOf(null)
    }
}
