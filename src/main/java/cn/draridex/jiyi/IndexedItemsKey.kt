/*
 * Turns an index into a key by passing both the index and items[index] to the key function.
 */
package cn.draridex.jiyi

private class IndexedItemsKey(
    private val key: (
        index: Int,
        item: MeetingTask
    ) -> Any,
    private val items: List<MeetingTask>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return key(index, items[index])
    }
}
