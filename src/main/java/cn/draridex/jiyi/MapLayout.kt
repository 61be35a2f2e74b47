/*
 * Bundles map items, the edges linking them, and one height value.
 */
package cn.draridex.jiyi

internal data class MapLayout(val items: List<MapItem>, val edges: List<MapEdge>, val height: Float)
