/*
 * Sets the held hashFailed state back to false when invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RecordingHashFailedReset(private val hashFailed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        hashFailed.value=false
    }
  }
