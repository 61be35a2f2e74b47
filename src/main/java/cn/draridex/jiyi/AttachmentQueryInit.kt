/*
 * Supplies an initializer for a text query state that starts out empty.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private fun attachmentQueryInit(): () -> MutableState<String> = { mutableStateOf("") }
