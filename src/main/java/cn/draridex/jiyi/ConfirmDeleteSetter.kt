/*
 * Builds a setter that stores each callback it receives in confirmDelete.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal fun confirmDeleteSetter(
    confirmDelete: MutableState<() -> Unit>,
): (() -> Unit) -> Unit = { confirmDelete.value = it }
