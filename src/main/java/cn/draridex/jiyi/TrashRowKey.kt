/*
 * Uses each trash row's own key as its stable list-item key.
 */
package cn.draridex.jiyi

private object TrashRowKey : (TrashRow) -> Any {
    override fun invoke(it: TrashRow): Any =
        it.key
}
