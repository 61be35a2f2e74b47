/*
 * Lists the folder's recordings as CardLocalFile entries tagged with the name before the first
 * dash, so "A12-x.raw" gives "A12", and a playable flag.
 */
package cn.draridex.jiyi

import java.io.File

class LocalRecordingFilesLoader(private val folder: File) {
    // Skips partial downloads, metadata sidecars and empty files; newest first.
    suspend operator fun invoke(): List<CardLocalFile> =
        folder.listFiles().orEmpty()
            .filter { it.isFile && it.extension !in setOf("part", "json") && it.length() > 0 }
            .sortedByDescending { it.lastModified() }
            .map { file ->
                val timeKey = file.name.substringBefore('-')
                // Playable needs an mp3 or wav extension plus a true Mp3Converter.hasAudio result.
                val refined = file.extension in setOf("mp3", "wav") && Mp3Converter.hasAudio(file)
                CardLocalFile(file = file, source = timeKey, playable = refined)
            }
}
