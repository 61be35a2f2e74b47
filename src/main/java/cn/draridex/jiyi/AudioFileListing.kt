/*
 * Lists a directory's entries lazily, yielding an empty sequence when listFiles returns null.
 */
package cn.draridex.jiyi

import java.io.File

internal object AudioFileListing : (File) -> Sequence<File> {
    override fun invoke(directory: File): Sequence<File> = directory.listFiles()?.asSequence().orEmpty()
}
