package cn.draridex.jiyi

import java.io.File

/**
 * The extension match is case-sensitive, so files ending in ".WAV" are excluded.
 */
private object WavFileFilter : (File) -> Boolean {
    // Keeps only WAV files that hold more than a bare 44-byte header.
    override fun invoke(second: File): Boolean = second.isFile && second.extension == "wav" && second.length() > 44
}
