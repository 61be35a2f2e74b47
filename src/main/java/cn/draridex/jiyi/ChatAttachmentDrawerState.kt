/*
 * Drawer state shared between the drawer and the outside-tap modifier; bounds are root
 * coordinates.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

class ChatAttachmentDrawerState {
    var expanded by mutableStateOf(false)
    /**
     * A plain field, so updating it triggers no recomposition.
     */
    var bounds: Rect? = null
}
