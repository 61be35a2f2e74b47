/*
 * Lists the folder's non-empty regular files, leaving out part and json files, sorts them newest
 * first and maps each one to a CardLocalFile.
 */
package cn.draridex.jiyi

import java.io.File

internal class LocalFileScan(private val folder: File) {
    /**
     * A missing or unreadable folder gives an empty list. The owner is the file name up to the
     * first '-', or the whole name if there is none.
     */
    fun scan(): List<CardLocalFile> = folder.listFiles()
        .orEmpty()
        .filter { file ->
            file.isFile &&
                file.extension !in setOf("part", "json") &&
                file.length() > 0L
        }
        .sortedByDescending { it.lastModified() }
        .map { file ->
            CardLocalFile(
                file = file,
                source = file.name.substringBefore('-'),
                playable = file.extension in setOf("mp3", "wav") &&
                    Mp3Converter.hasAudio(file),
            )
        }
}
