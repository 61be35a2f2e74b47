/*
 * A lambda that creates a fresh navigation state holding a default-constructed RecorderNavigation.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val RecorderNavigationInitializer: () -> MutableState<RecorderNavigation> =
    { mutableStateOf(RecorderNavigation()) }
