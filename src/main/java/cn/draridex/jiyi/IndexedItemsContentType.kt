/*
 * Gives every task the same content type, whatever index is requested.
 */
package cn.draridex.jiyi

private class IndexedItemsContentType(
    private val items: List<MeetingTask>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        val task = items[index]
        return "managed-task"
    }
}
