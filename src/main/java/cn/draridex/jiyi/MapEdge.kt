/*
 * Connects a parent map item to a child, compared by value.
 */
package cn.draridex.jiyi

internal data class MapEdge(val parent: MapItem, val child: MapItem)
