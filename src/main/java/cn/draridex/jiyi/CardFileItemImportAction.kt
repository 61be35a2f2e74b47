/*
 * Wraps an import callback as a no-argument action that passes the item's file.
 */
package cn.draridex.jiyi

import java.io.File

internal class CardFileItemImportAction(
    private val onImport: (File) -> Unit,
    private val item: CardLocalFile
) : () -> Unit {
    override fun invoke() {
        onImport(item.file)
    }
}
