/*
 * Wraps an import callback and one file as a no-argument click action.
 */
package cn.draridex.jiyi

import java.io.File

internal class ImportFileAction(
    private val onImport: (File) -> Unit,
    private val file: File
) : () -> Unit {
    override fun invoke() = onImport(file)
}
