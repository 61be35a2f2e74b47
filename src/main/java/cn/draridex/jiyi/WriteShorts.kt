/*
 * Writes every sample of an array to a buffered stream through writeShortSamples.
 */
package cn.draridex.jiyi

import java.io.BufferedOutputStream

internal suspend fun writeShorts(out: BufferedOutputStream, ss: ShortArray) =
        RecordingCardDecoder.writeShortSamples(out, ss, ss.size)
