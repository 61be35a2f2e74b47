/*
 * Measures and caps mind-map depth, counting the root as level 1 and never going beyond
 * MAX_MIND_MAP_DEPTH levels.
 */
package cn.draridex.jiyi

const val DEFAULT_MIND_MAP_DEPTH = 3
const val MAX_MIND_MAP_DEPTH = 4

fun availableMindMapDepth(root: MindMapNode): Int {
    fun depth(node: MindMapNode, current: Int): Int {
        // The result is capped at 4: a five-level chain reports 4, and a lone root reports 1.
        if (current >= MAX_MIND_MAP_DEPTH || node.children.isEmpty()) return current
        return node.children.maxOf { depth(it, current + 1) }
    }
    return depth(root, 1)
}

fun limitMindMapDepth(root: MindMapNode, levels: Int = DEFAULT_MIND_MAP_DEPTH): MindMapNode {
    fun limit(node: MindMapNode, remaining: Int): MindMapNode {
        // Children are dropped once remaining reaches 1, so levels = 3 keeps the root, its
        // children and its grandchildren.
        return node.copy(children = if (remaining <= 1) emptyList() else node.children.map { limit(it, remaining - 1) })
    }
    // Zero or negative levels keep only the root, and 9 becomes 4.
    return limit(root, levels.coerceIn(1, MAX_MIND_MAP_DEPTH))
}

fun threeLevelMindMap(root: MindMapNode): MindMapNode = limitMindMapDepth(root)
