/*
 * Binds one file to an import callback as a no-argument function.
 */
package cn.draridex.jiyi

import java.io.File

private class LegacyImportAction(
    private val onImport: (File) -> Unit,
    private val file: File,
) : () -> Unit {
    override fun invoke() {
        onImport(file)
    }
}
