/*
 * A lambda that creates a fresh audio-path state whose value starts as null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val FocusAudioPathInitializer: () -> MutableState<String?> =
    { mutableStateOf(null) }
