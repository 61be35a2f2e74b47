/*
 * Gets the duration of a prepared audio file by passing it straight to audioDuration.
 */
package cn.draridex.jiyi

import java.io.File

fun measureAudioDuration(prepared: File): Long {
    return audioDuration(prepared)
}
