/*
 * Appends a decoded chunk at the file pointer, throwing before the write if the resulting size
 * would reach the limit.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.RandomAccessFile

internal fun writeMergedChunk(output: RandomAccessFile, context: Context, bytes: ByteArray) {
    if (output.filePointer + bytes.size >= 0xfffffff0L) {
        throw IllegalStateException(context.getString(R.string.merge_error_too_large))
    }
    output.write(bytes)
}
