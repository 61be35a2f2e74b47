/*
 * Each call returns a new observable Compose string state that starts as an empty string, separate
 * from earlier holders.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object UsageKindStateInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
