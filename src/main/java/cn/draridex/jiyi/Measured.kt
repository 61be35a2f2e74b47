/*
 * Holds one node's wrapped text, box size, measured children and total subtree height.
 */
package cn.draridex.jiyi

import android.text.StaticLayout

internal data class Measured(val text: StaticLayout, val width: Float, val height: Float, val children: List<Measured>, val subtreeHeight: Float)
