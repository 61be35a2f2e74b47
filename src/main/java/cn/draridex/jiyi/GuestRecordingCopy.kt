/*
 * Copies a non-empty source file to a temporary file on the IO dispatcher.
 */
package cn.draridex.jiyi

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun copyGuestRecording(
    source: File,
    temporary: File
) = withContext(Dispatchers.IO) {
    // Throws IllegalArgumentException if the source is missing or empty.
    require(source.isFile && source.length() > 0L)
    source.copyTo(temporary)
}
