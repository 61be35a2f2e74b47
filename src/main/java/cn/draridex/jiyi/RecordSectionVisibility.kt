package cn.draridex.jiyi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Snapshot-backed flags, so any composable reading them recomposes on change.
 */
class RecordSectionVisibility {
    var visible by mutableStateOf(false)
    var pressed by mutableStateOf(false)
    var nestedGesture by mutableStateOf(false)
}
