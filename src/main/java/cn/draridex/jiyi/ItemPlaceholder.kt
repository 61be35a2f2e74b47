/*
 * Returns null for every index, but reading the element first makes an index outside the list
 * throw.
 */
package cn.draridex.jiyi

class ItemPlaceholder(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
