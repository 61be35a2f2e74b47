/*
 * Holds a mind map view's zoom scale and pan offset together.
 */
package cn.draridex.jiyi

import androidx.compose.ui.geometry.Offset

data class MindMapViewport(val scale:Float, val offset:Offset)
