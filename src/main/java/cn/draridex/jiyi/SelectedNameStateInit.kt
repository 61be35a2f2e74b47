/*
 * Each call returns a new observable Compose string state whose starting value is "Lite"; later
 * writes replace it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SelectedNameStateInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Lite")
}
