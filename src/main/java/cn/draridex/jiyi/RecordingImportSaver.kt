package cn.draridex.jiyi

import java.io.File

import org.json.JSONObject

class RecordingImportSaver(
    private val model: RecordingCardModel,
    private val device: String,
    private val request: CardDownload,
    private val prepared: File,
    private val recipe: JSONObject,
    private val file: File
) {
    suspend operator fun invoke() {
        // The mp3 path replaces a .raw suffix: a.raw gives a.mp3, but a.pcm gives a.pcm.mp3.
        model.completedRecordings.save(
            device,
            request.entry.recordingIdentity(),
            prepared,
            recipe.optString("recordingTitle"),
            listOf(file, File("${file.path}.json"), File(file.path.removeSuffix(".raw") + ".mp3"))
        )
    }
}
