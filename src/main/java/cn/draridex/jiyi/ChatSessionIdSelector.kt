/*
 * Returns the id of any ChatSession it receives, typed as nullable Any.
 */
package cn.draridex.jiyi

private object ChatSessionIdSelector : (ChatSession) -> Any? {
    override fun invoke(item: ChatSession): Any? = item.id
}
