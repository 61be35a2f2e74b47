/*
 * Asks Mp3Converter whether the source file contains audio.
 */
package cn.draridex.jiyi

import java.io.File

internal class Mp3AudioCheck(private val source: File) { operator fun invoke() = Mp3Converter.hasAudio(source) }
