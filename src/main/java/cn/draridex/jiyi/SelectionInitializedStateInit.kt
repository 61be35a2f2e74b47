/*
 * Each call returns a new observable Compose Boolean state that starts as false, separate from
 * every earlier holder.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SelectionInitializedStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
