/*
 * Reports the same content type string for any row index.
 */
package cn.draridex.jiyi

// Every row of the import list shares the same content type.
private class AudioImportItemType(private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = "audio"
}
