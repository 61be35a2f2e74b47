/*
 * Key selector that returns the given string itself as the row key.
 */
package cn.draridex.jiyi

internal object NotebookProjectRowsKey : (String) -> Any {
    override fun invoke(it: String): Any = it
}
